// Stand-in for the ad network's page script: shows the ad that it is handed, answers what it found, hands
// a video creative to the native player and passes the page's and the player's events on to the app.
document.addEventListener('WebViewJavascriptBridgeReady', function () {
    var bridge = window.WebViewJavascriptBridge, place = document.getElementById('ad'), ad = {};

    function render(obj) {
        ad = obj;
        place.innerHTML = obj.html || '';
        if (obj.video) window.nativeVideoPlayer.playCreative(JSON.stringify(obj.video));
    }

    bridge.registerHandler('loadAd', function (data) {
        var obj;
        try {
            obj = JSON.parse(data);
        } catch (e) {
            return bridge.callHandler('loadAdResponse', {error: 'bad ad response: ' + e.message});
        }
        if (obj.customEvents || obj.vasts) return bridge.callHandler('loadAdResponse', obj);
        if (!obj.html && !obj.video) return bridge.callHandler('loadAdResponse', {error: {noAd: true}});
        render(obj);
        bridge.callHandler('loadAdResponse', {adLoaded: true});
    });
    bridge.registerHandler('renderAd', function (data, answer) {
        render(JSON.parse(data));
        answer('rendered');
    });
    bridge.registerHandler('setWaterfallsJson', function (data) {
        ad.waterfalls = JSON.parse(data);
    });
    bridge.registerHandler('refresh', function (data) {
        ad.refresh = Number(data);
    });

    place.addEventListener('click', function () {
        if (ad.clickUrl) bridge.callHandler('click', ad.clickUrl);
    });
    window.onerror = function (message) {
        bridge.callHandler('error', String(message));
    };
    var progress;
    window.onVideoEvent = function (name) {
        if (name === 'videoPlaying' || name === 'videoResume') {
            progress = progress || setInterval(function () { window.nativeVideoPlayer.videoProgressRequest(); }, 1000);
        } else if (name === 'videoPause' || name === 'videoEnded') {
            progress = clearInterval(progress);
        }
        if (name === 'videoClick' && ad.clickUrl) bridge.callHandler('click', ad.clickUrl);
        if (name === 'videoClose') bridge.callHandler('close', '');
        if (name === 'videoEnded') bridge.callHandler('finished', '');
    };
});
