// Older viewer, a note titled *.md: once marked, highlight.js and jQuery have loaded (injected
// scripts run in the order they arrive), the note's text is shown as rendered Markdown in
// github2.css's style, its code highlighted. The viewer's own scripts in the body stay.
(function render() {
    if (!window.marked || !window.hljs || !window.jQuery) {
        setTimeout(render, 50);
        return;
    }
    var $body = jQuery(document.body), $text = $body.contents().not('script, style, link');
    var rendered = jQuery('<div class="markdown-body"></div>').html(marked.parse($body.prop('innerText')));
    $text.remove();
    $body.prepend(rendered);
    rendered.find('pre code').each(function () {
        hljs.highlightElement(this);
    });
})();
