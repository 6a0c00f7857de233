// Older viewer: injected with the others after the page loads. No call of the viewer goes to this
// script and it calls none of the viewer's: the gap under the title bar is the web view's own
// margin (QuickReturnWithBottomBarWebViewFor19), so the page sets none.
