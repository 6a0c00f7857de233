// Older viewer: injected with the others after the page loads. No call of the viewer goes to this
// script and it calls none of the viewer's: the page's input boxes work as the web view makes them.
