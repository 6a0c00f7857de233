// Older editor: reports the page's vertical scroll position (wizScroll.on(callback)).
var wizScroll = {
    on: function (callback) {
        var last = -1;
        window.addEventListener('scroll', function () {
            var y = window.pageYOffset || document.documentElement.scrollTop;
            if (y !== last) { last = y; callback(y); }
        });
    }
};
