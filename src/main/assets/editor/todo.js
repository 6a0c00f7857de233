// Older editor: ticking a to-do box in the page marks the note modified.
document.addEventListener('change', function (e) {
    if (e.target && e.target.type === 'checkbox') {
        if (e.target.checked) e.target.setAttribute('checked', 'checked'); else e.target.removeAttribute('checked');
        if (window.WizNote) window.WizNote.setDocumentModified();
    }
}, true);
