// Older editor: font size and colour of the selection.
var wizFontSize = 18;
function makeFontSize(px) {
    wizFontSize = px;
    WizEditor.modifySelectionDom({'font-size': px + 'px'});
}
function makeFontLarger() { makeFontSize(wizFontSize + 2); }
function makeFontSmaller() { makeFontSize(Math.max(8, wizFontSize - 2)); }
function setFontColor(color) { WizEditor.modifySelectionDom({'color': color}); }
function queryFontColor() {
    var sel = window.getSelection();
    var node = sel && sel.rangeCount ? sel.getRangeAt(0).startContainer : document.body;
    if (node.nodeType !== 1) node = node.parentNode;
    var style = {foreColor: window.getComputedStyle(node).color};
    if (window.WizNote) window.WizNote.onSelectionChange(JSON.stringify(style));
    return style.foreColor;
}
