// Older editor: a <base> tag would point the note's relative index_files/ links elsewhere.
(function () {
    var bases = document.getElementsByTagName('base');
    for (var i = bases.length - 1; i >= 0; i--) bases[i].parentNode.removeChild(bases[i]);
})();
