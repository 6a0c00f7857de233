// Older viewer: a to-do is a picture of its box (class wiz-todo-img, src index_files/checked.png or
// unchecked.png, file names the viewer hands out). A tap on one while reading ticks or unticks it
// where the note may be edited, and in a group note says who ticked it and when; elsewhere the
// viewer tells why not. Before the viewer leaves the page it calls
// WizTodoReadChecked.onDocumentClose(): a changed page is saved (setDocHtml), then the viewer goes on
// (onWizTodoReadCheckedClose).
var WizTodoReadChecked = (function () {
    var changed = false;

    function note() {
        return window.WizNote;
    }

    function doneBy() {
        var info = document.createElement('span'), avatar = document.createElement('img');
        info.className = 'wiz-todo-completed-info';
        avatar.className = 'wiz-todo-avatar';
        avatar.src = note().getUserAvatarFileName('24');
        info.appendChild(avatar);
        info.appendChild(document.createTextNode(' ' + note().getUserAlias() + ' ' + note().getLocalDateTime('')));
        return info;
    }

    // The page as the note keeps it: without what the viewer added from its assets or for its bars.
    function pageHtml() {
        var copy = document.documentElement.cloneNode(true);
        var added = copy.querySelectorAll('[src^="file:///android_asset/"], [href^="file:///android_asset/"], #bottom_padding_css');
        for (var i = 0; i < added.length; i++) added[i].parentNode.removeChild(added[i]);
        return '<!DOCTYPE html>' + copy.outerHTML;
    }

    document.addEventListener('click', function (e) {
        var box = e.target;
        if (!box || box.tagName !== 'IMG' || !box.classList.contains('wiz-todo-img')) return;
        e.preventDefault();
        if (!note().canEdit()) {
            note().onTodoImageClicked();
            return;
        }
        var checked = box.getAttribute('src') !== note().getCheckedImageFileName();
        box.setAttribute('src', checked ? note().getCheckedImageFileName() : note().getUnCheckedImageFileName());
        var old = box.parentNode.querySelector('.wiz-todo-completed-info');
        if (old) old.parentNode.removeChild(old);
        if (checked && !note().isPersonalDocument()) box.parentNode.appendChild(doneBy());
        changed = true;
    }, true);

    return {
        onDocumentClose: function () {
            if (changed) {
                changed = false;
                note().setDocHtml(pageHtml(), '');
            }
            note().onWizTodoReadCheckedClose();
        }
    };
})();
