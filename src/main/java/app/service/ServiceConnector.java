/*
 * Connects a caller to a service in the same process. bind() creates and binds it, and the system
 * then calls onServiceConnected, which unwraps the LocalBinder and hands the Service object to the
 * listener. unbind() ends the binding. The bound service must return a LocalBinder from onBind, as
 * MainService does, or the cast fails.
 */
package app.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * Binds a local service and hands the bound Service itself to the listener.
 */
public class ServiceConnector implements ServiceConnection {
    public interface ServiceConnectionListener {
        void onServiceConnected(ComponentName name, Service service);

        void onServiceDisconnected(ComponentName name);
    }

    /**
     * What a local service returns from onBind.
     */
    public static class LocalBinder extends Binder {
        final Service service;

        public LocalBinder(Service service) {
            this.service = service;
        }
    }

    private final Context context;
    private final ServiceConnectionListener listener;

    public ServiceConnector(Context context, ServiceConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean bind(Class<? extends Service> serviceClass) {
        // BIND_AUTO_CREATE creates the service if it isn't running. The result is false when the
        // binding could not be started.
        return context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        listener.onServiceConnected(name, ((LocalBinder) binder).service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        listener.onServiceDisconnected(name);
    }
}
