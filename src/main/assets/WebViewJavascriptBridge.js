// Stand-in for the JavaScript bridge library's page side: handlers that native code calls by name, and
// calls of native handlers, as JSON messages through window.WebViewJavascriptBridgeNative.send.
(function () {
    var handlers = {}, native = window.WebViewJavascriptBridgeNative;

    function send(message) {
        native.send(JSON.stringify(message));
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        callHandler: function (name, data) {
            send({handlerName: name, data: typeof data === 'string' ? data : JSON.stringify(data)});
        },
        _receive: function (json) {
            var message = JSON.parse(json), handler = handlers[message.handlerName];
            if (handler) handler(message.data, function (answer) {
                if (message.callbackId) send({responseId: message.callbackId, responseData: answer});
            });
        }
    };
    document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
