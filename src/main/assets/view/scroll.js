// Older viewer: a sideways swipe tells the viewer where the page stood across when it began. A swipe
// to the right reports WizNote.scrollLeft(left), and the viewer closes when the page was at its
// left edge; a swipe to the left reports WizNote.scrollRight(left, the window's width, the page's
// width).
(function () {
    var x, y, left;
    document.addEventListener('touchstart', function (e) {
        x = e.touches[0].clientX;
        y = e.touches[0].clientY;
        left = window.pageXOffset;
    });
    document.addEventListener('touchend', function (e) {
        var dx = e.changedTouches[0].clientX - x, dy = e.changedTouches[0].clientY - y;
        if (Math.abs(dx) < 100 || Math.abs(dx) < 2 * Math.abs(dy)) return;
        var page = document.documentElement;
        if (dx > 0) window.WizNote.scrollLeft(left);
        else window.WizNote.scrollRight(left, page.clientWidth, page.scrollWidth);
    });
})();
