// Older editor: the cookie the app hands the page (getFakeCookie), given back for saving.
function getFakeCookie(cookie) {
    document.cookie = cookie;
    if (window.WizNote) window.WizNote.saveFakeCookie(cookie);
}
