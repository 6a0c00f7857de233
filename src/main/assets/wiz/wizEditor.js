/*
 * The note page's editor: the WizEditor and WizReader calls the app makes on a note's index.html
 * (WizDocumentActivity, ui/Edit*), done on the page's own DOM, with callbacks to window.WizNote
 * (ui/EditJsInterface). Nodes the editor adds for itself carry data-wiz-temp and are left out of
 * the saved html.
 */
(function (window) {
    var document = window.document;
    var options = {editor: {callback: {}}, reader: {}};
    var state = {
        editing: false, modified: false, todoChanged: false, listeners: [],
        undo: [], undoIndex: -1, caret: null, curImg: null, pendingTodo: null,
        mdSource: null, amend: false, marker: null
    };
    var ownScript = document.currentScript ? document.currentScript.id : null;

    function body() {
        return document.body;
    }

    function note() {
        return window.WizNote;
    }

    function callback(name, arg) {
        var cb = options.editor.callback || {};
        if (cb[name]) cb[name](arg);
    }

    function temp(tag, id) {
        var e = document.createElement(tag);
        e.setAttribute('data-wiz-temp', '1');
        if (id) e.id = id;
        return e;
    }

    function setStyle(id, css, isTemp) {
        var e = document.getElementById(id);
        if (!e) {
            e = isTemp ? temp('style', id) : document.createElement('style');
            e.id = id;
            (document.head || document.documentElement).appendChild(e);
        }
        e.textContent = css;
    }

    function selectionRange() {
        var sel = window.getSelection();
        return sel && sel.rangeCount > 0 ? sel.getRangeAt(0) : null;
    }

    function currentBlock(tag) {
        var range = selectionRange();
        var node = range ? range.startContainer : null;
        while (node && node !== body()) {
            if (node.nodeType === 1 && (!tag || node.tagName === tag)
                    && (tag || /^(P|DIV|LI|H[1-6]|BLOCKQUOTE|PRE)$/.test(node.tagName))) return node;
            node = node.parentNode;
        }
        return null;
    }

    // ------------------------------------------------------------ undo and modified state

    function snapshot() {
        var html = body().innerHTML;
        if (state.undo[state.undoIndex] === html) return;
        state.undo = state.undo.slice(0, state.undoIndex + 1);
        state.undo.push(html);
        var max = options.editor.maxRedo || 100;
        if (state.undo.length > max) state.undo.shift();
        state.undoIndex = state.undo.length - 1;
        callback('undo', {undoCount: state.undo.length, undoIndex: state.undoIndex});
    }

    function changed() {
        if (!state.modified && note()) note().setDocumentModified();
        state.modified = true;
        snapshot();
        selectionChanged();
    }

    function restore(index) {
        if (index < 0 || index >= state.undo.length) return;
        state.undoIndex = index;
        body().innerHTML = state.undo[index];
        state.modified = true;
        callback('undo', {undoCount: state.undo.length, undoIndex: index});
    }

    // ------------------------------------------------------------ selection state

    function flag(command) {
        try {
            return document.queryCommandState(command) ? '1' : '0';
        } catch (e) {
            return '0';
        }
    }

    function selectionStyle() {
        var block = currentBlock();
        var range = selectionRange();
        var el = range ? range.startContainer : null;
        if (el && el.nodeType !== 1) el = el.parentNode;
        var computed = el && el.nodeType === 1 ? window.getComputedStyle(el) : null;
        var style = {
            bold: flag('bold'), italic: flag('italic'), underline: flag('underline'),
            strikeThrough: flag('strikeThrough'), InsertUnorderedList: flag('insertUnorderedList'),
            InsertOrderedList: flag('insertOrderedList'), justifyleft: flag('justifyLeft'),
            justifyright: flag('justifyRight'), justifycenter: flag('justifyCenter'),
            justifyfull: flag('justifyFull'), blockFormat: block ? block.tagName.toLowerCase() : '',
            fontSize: '', foreColor: '', backColor: ''
        };
        for (var n = el; n && n !== body(); n = n.parentNode) {
            if (!n.style) continue;
            style.fontSize = style.fontSize || n.style.fontSize;
            style.foreColor = style.foreColor || n.getAttribute('data-wiz-color') || '';
            style.backColor = style.backColor || n.getAttribute('data-wiz-back-color') || '';
        }
        if (!style.fontSize && computed) style.fontSize = computed.fontSize;
        return style;
    }

    function selectionChanged() {
        if (!state.editing) return;
        var style = selectionStyle();
        for (var i = 0; i < state.listeners.length; i++) state.listeners[i](style);
    }

    // ------------------------------------------------------------ markdown reading

    function inline(text) {
        return text.replace(/&/g, '&amp;').replace(/</g, '&lt;')
            .replace(/\*\*(.+?)\*\*/g, '<b>$1</b>').replace(/\*(.+?)\*/g, '<i>$1</i>')
            .replace(/`(.+?)`/g, '<code>$1</code>')
            .replace(/\[(.+?)\]\((.+?)\)/g, '<a href="$2">$1</a>');
    }

    function renderMarkdown(text) {
        var out = [], list = false;
        text.split('\n').forEach(function (line) {
            var m = /^(#{1,6})\s+(.*)$/.exec(line), item = /^\s*[-*+]\s+(.*)$/.exec(line);
            if (list && !item) {
                out.push('</ul>');
                list = false;
            }
            if (m) {
                out.push('<h' + m[1].length + '>' + inline(m[2]) + '</h' + m[1].length + '>');
            } else if (item) {
                if (!list) out.push('<ul>');
                list = true;
                out.push('<li>' + inline(item[1]) + '</li>');
            } else if (line.trim()) {
                out.push('<p>' + inline(line) + '</p>');
            }
        });
        if (list) out.push('</ul>');
        return out.join('');
    }

    function readMode(type) {
        if (type === 'markdown' && state.mdSource === null) {
            state.mdSource = body().innerHTML;
            body().innerHTML = renderMarkdown(body().innerText);
        }
    }

    function editMode() {
        if (state.mdSource !== null) {
            body().innerHTML = state.mdSource;
            state.mdSource = null;
        }
    }

    // ------------------------------------------------------------ clicks on the page

    function isTodo(node) {
        return node && node.classList && node.classList.contains('wiz-todo');
    }

    function toggleTodo(todo) {
        var checked = todo.getAttribute('data-checked') !== 'true';
        todo.setAttribute('data-checked', checked ? 'true' : 'false');
        todo.textContent = checked ? '\u2611' : '\u2610';
    }

    function imageSources() {
        var imgs = body().querySelectorAll('img'), srcs = [];
        for (var i = 0; i < imgs.length; i++) srcs.push(imgs[i].src);
        return srcs.join(',');
    }

    function svgData(fileName) {
        return JSON.stringify({fileName: fileName, html: WizEditor.getContentHtml()});
    }

    function onClick(event) {
        var target = event.target;
        if (isTodo(target)) {
            if (state.editing) {
                toggleTodo(target);
                changed();
            } else {
                state.pendingTodo = target;
                note().checkDocLock();
            }
            return;
        }
        if (target.tagName !== 'IMG' || target.getAttribute('data-wiz-temp')) return;
        state.curImg = target;
        if (target.getAttribute('data-wiz-svg')) {
            note().onClickedSvg(svgData(target.getAttribute('data-wiz-svg')));
        } else if (state.editing) {
            WizEditor.backupCaret();
            note().onEditorClickImage(target.src);
        } else {
            note().onClickImg(target.src, imageSources());
        }
    }

    // ------------------------------------------------------------ track changes

    function amendInput(event) {
        if (!state.amend) return;
        var range = selectionRange();
        if (!range) return;
        if (event.inputType === 'insertText' && event.data) {
            event.preventDefault();
            var ins = document.createElement('ins');
            ins.className = 'wiz-amend';
            ins.setAttribute('data-wiz-user', note().getUserAlias());
            ins.textContent = event.data;
            range.deleteContents();
            range.insertNode(ins);
            range.setStartAfter(ins);
            range.collapse(true);
            window.getSelection().removeAllRanges();
            window.getSelection().addRange(range);
            changed();
        } else if (event.inputType === 'deleteContentBackward' || event.inputType === 'deleteContentForward') {
            event.preventDefault();
            if (range.collapsed) {
                var node = range.startContainer, offset = range.startOffset;
                if (node.nodeType !== 3) return;
                if (event.inputType === 'deleteContentBackward') {
                    if (offset === 0) return;
                    range.setStart(node, offset - 1);
                } else {
                    if (offset >= node.length) return;
                    range.setEnd(node, offset + 1);
                }
            }
            var del = document.createElement('del');
            del.className = 'wiz-amend';
            del.setAttribute('data-wiz-user', note().getUserAlias());
            del.appendChild(range.extractContents());
            range.insertNode(del);
            changed();
        }
    }

    function amendResolve(keep, drop) {
        var nodes = body().querySelectorAll(keep + '.wiz-amend,' + drop + '.wiz-amend');
        for (var i = 0; i < nodes.length; i++) {
            var n = nodes[i];
            if (n.tagName.toLowerCase() === drop) {
                n.parentNode.removeChild(n);
            } else {
                while (n.firstChild) n.parentNode.insertBefore(n.firstChild, n);
                n.parentNode.removeChild(n);
            }
        }
        changed();
    }

    // ------------------------------------------------------------ marker (drawing over the note)

    function markerOptions() {
        var m = state.marker;
        return JSON.stringify({curType: m.tool, stylusMode: m.stylus, tools: [
            {type: 'PENCIL', lineWidth: m.lineWidth, color: m.color},
            {type: 'HIGHLIGHTER', lineWidth: m.lineWidth, color: m.color, highlighterOnly: m.highlighterOnly},
            {type: 'ERASER', lineWidth: m.lineWidth}, {type: 'SHAPE', lineWidth: m.lineWidth, color: m.color}]});
    }

    function markerUndoState() {
        var m = state.marker;
        callback('markerUndo', JSON.stringify({canUndo: m.strokes.length > 0, canRedo: m.redo.length > 0}));
    }

    function markerDraw() {
        var m = state.marker, ctx = m.canvas.getContext('2d');
        ctx.clearRect(0, 0, m.canvas.width, m.canvas.height);
        if (m.base) ctx.drawImage(m.base, 0, 0);
        m.strokes.forEach(function (s) {
            ctx.globalCompositeOperation = s.tool === 'ERASER' ? 'destination-out' : 'source-over';
            ctx.globalAlpha = s.tool === 'HIGHLIGHTER' ? 0.4 : 1;
            ctx.strokeStyle = s.color;
            ctx.lineWidth = s.lineWidth;
            ctx.beginPath();
            var p = s.points;
            if (s.tool === 'SHAPE' && p.length > 1) {
                ctx.rect(p[0].x, p[0].y, p[p.length - 1].x - p[0].x, p[p.length - 1].y - p[0].y);
            } else {
                p.forEach(function (pt, i) {
                    if (i === 0) ctx.moveTo(pt.x, pt.y); else ctx.lineTo(pt.x, pt.y);
                });
            }
            ctx.stroke();
        });
        ctx.globalCompositeOperation = 'source-over';
        ctx.globalAlpha = 1;
    }

    function markerPointer(event) {
        var m = state.marker;
        if (m.scroll || (m.stylus && event.pointerType !== 'pen')) return;
        var pt = {x: event.pageX, y: event.pageY};
        if (event.type === 'pointerdown') {
            m.current = {tool: m.tool, color: m.color, lineWidth: m.lineWidth, points: [pt]};
            m.strokes.push(m.current);
            m.redo = [];
        } else if (m.current && event.type === 'pointermove') {
            m.current.points.push(pt);
        } else if (event.type === 'pointerup') {
            m.current = null;
            markerUndoState();
        }
        event.preventDefault();
        markerDraw();
    }

    // ------------------------------------------------------------ WizEditor

    var WizEditor = {
        ListenerType: {SelectionChange: 'SelectionChange'},

        init: function (opts) {
            options = opts;
            options.editor = options.editor || {};
            options.editor.callback = options.editor.callback || {};
            if (opts.nightMode && opts.nightMode.enable) {
                setStyle('wiz_night_mode', 'html, body {color: ' + opts.nightMode.color + ' !important; background: '
                    + opts.nightMode.bgColor + ' !important} img {filter: brightness(' + opts.nightMode.brightness + ')}', true);
            }
            body().classList.add('wiz-editor-body');
            body().addEventListener('click', onClick);
            body().addEventListener('beforeinput', amendInput);
            body().addEventListener('input', changed);
            document.addEventListener('selectionchange', selectionChanged);
            if (opts.pureReadMode && opts.pureReadMode.enable) WizReader.pureRead.on(opts.pureReadMode);
            return WizEditor;
        },

        insertDefaultStyle: function (isReplace, css) {
            setStyle('wiz_default_style', css, true);
            return WizEditor;
        },

        /** Edit mode; the note's body becomes editable. */
        on: function (then) {
            editMode();
            state.editing = true;
            body().contentEditable = 'true';
            snapshot();
            if (typeof then === 'function') then();
            return WizEditor;
        },

        /** Read mode, for the given reader type or the one init was given. */
        off: function (arg) {
            state.editing = false;
            body().removeAttribute('contenteditable');
            var type = arg && arg.reader ? arg.reader.type : options.reader.type;
            readMode(type);
            if (typeof arg === 'function') arg();
            return WizEditor;
        },

        addListener: function (type, listener) {
            if (type === WizEditor.ListenerType.SelectionChange) state.listeners.push(listener);
        },

        getContentHtml: function () {
            var copy = document.documentElement.cloneNode(true);
            var copyBody = copy.querySelector('body');
            if (state.mdSource !== null && copyBody) copyBody.innerHTML = state.mdSource;
            var drop = copy.querySelectorAll('[data-wiz-temp], script#wiz_inject_view_js, script#wiz_inject_template_js'
                + (ownScript ? ', script#' + ownScript : ''));
            for (var i = 0; i < drop.length; i++) drop[i].parentNode.removeChild(drop[i]);
            var marks = copy.querySelectorAll('[data-wiz-highlight]');
            for (var j = 0; j < marks.length; j++) marks[j].parentNode.replaceChild(document.createTextNode(marks[j].textContent), marks[j]);
            if (copyBody) {
                copyBody.removeAttribute('contenteditable');
                copyBody.classList.remove('wiz-editor-body');
                if (!copyBody.className) copyBody.removeAttribute('class');
            }
            return '<!DOCTYPE html>' + copy.outerHTML;
        },

        getBodyText: function () {
            return state.mdSource !== null ? state.mdSource : body().innerText;
        },

        isModified: function () {
            return state.modified || state.todoChanged;
        },

        execCommand: function (command, showUI, value) {
            document.execCommand(command, !!showUI, value);
            changed();
        },

        /** Wraps the selection in a span carrying the given CSS properties. */
        modifySelectionDom: function (style) {
            var range = selectionRange();
            if (!range || range.collapsed) return;
            var span = document.createElement('span');
            for (var key in style) {
                span.style.setProperty(key, style[key]);
                if (key === 'color') span.setAttribute('data-wiz-color', style[key]);
                if (key === 'background-color') span.setAttribute('data-wiz-back-color', style[key]);
            }
            span.appendChild(range.extractContents());
            range.insertNode(span);
            range.selectNodeContents(span);
            changed();
        },

        removeFormat: function () {
            document.execCommand('removeFormat', false, null);
            changed();
        },

        insertHtml: function (html) {
            WizEditor.restoreCaret();
            document.execCommand('insertHTML', false, html);
            changed();
        },

        insertCustomStyle: function (id, css, isTemp) {
            setStyle(id, css, isTemp);
        },

        undo: function () {
            restore(state.undoIndex - 1);
        },

        redo: function () {
            restore(state.undoIndex + 1);
        },

        backupCaret: function () {
            var range = selectionRange();
            state.caret = range ? range.cloneRange() : null;
        },

        restoreCaret: function () {
            if (!state.caret) return;
            var sel = window.getSelection();
            sel.removeAllRanges();
            sel.addRange(state.caret);
        },

        focus: function () {
            body().focus();
            if (!selectionRange()) {
                var range = document.createRange();
                range.selectNodeContents(body());
                range.collapse(false);
                window.getSelection().addRange(range);
            }
        },

        /** Removes what the editor added to the live page (before the old editors read it). */
        clearWizDom: function () {
            var nodes = document.querySelectorAll('[data-wiz-temp]');
            for (var i = 0; i < nodes.length; i++) nodes[i].parentNode.removeChild(nodes[i]);
        },

        /** A new handwriting image; the SVG editor opens on it. */
        createSvg: function () {
            var name = 'handwriting_' + new Date().getTime() + '.svg';
            WizEditor.insertHtml('<img data-wiz-svg="' + name + '" src="index_files/' + name + '">');
            note().onClickedSvg(svgData(name));
        },

        img: {
            /** Paths are joined with '*', each relative to the note's folder. */
            insertByPath: function (paths) {
                var html = paths.split('*').map(function (p) {
                    return '<div><img src="' + p + '"></div>';
                }).join('');
                WizEditor.insertHtml(html);
            },
            replaceCur: function (path) {
                if (!state.curImg) return;
                if (path) state.curImg.src = path; else state.curImg.parentNode.removeChild(state.curImg);
                state.curImg = null;
                changed();
            },
            removeCur: function () {
                WizEditor.img.replaceCur('');
            },
            insertAsAttachment: function (guid, imgPath) {
                WizEditor.insertHtml('<div><a href="wiz://open_attachment?guid=' + guid + '"><img src="' + imgPath + '"></a></div>');
            }
        },

        todo: {
            /** Puts a to-do box at the start of the current line. */
            setTodo: function () {
                var block = currentBlock();
                var box = document.createElement('span');
                box.className = 'wiz-todo';
                box.setAttribute('data-checked', 'false');
                box.setAttribute('contenteditable', 'false');
                box.textContent = '\u2610';
                if (block) {
                    block.insertBefore(box, block.firstChild);
                } else {
                    var line = document.createElement('div');
                    line.appendChild(box);
                    line.appendChild(document.createTextNode('\u00a0'));
                    body().appendChild(line);
                }
                changed();
            }
        },

        outline: {
            indent: function () {
                WizEditor.execCommand('indent');
            },
            outdent: function () {
                WizEditor.execCommand('outdent');
            },
            /** A note line under the current item. */
            addNotes: function () {
                var li = currentBlock('LI');
                if (!li) return;
                var div = document.createElement('div');
                div.className = 'wiz-outline-note';
                div.innerHTML = '<br>';
                li.appendChild(div);
                changed();
            },
            setCompleted: function () {
                var li = currentBlock('LI');
                if (!li) return;
                li.classList.toggle('wiz-outline-completed');
                changed();
            },
            /** The outline as a mind map: the title in the middle, the items as branches. */
            showMinder: function (title) {
                WizEditor.outline.hideMinder();
                var minder = temp('div', 'wiz_outline_minder');
                minder.setAttribute('style', 'position:fixed;left:0;top:0;right:0;bottom:0;overflow:auto;background:#fff;padding:16px');
                var root = document.createElement('div');
                root.style.fontWeight = 'bold';
                root.textContent = title;
                minder.appendChild(root);
                var list = body().querySelector('ul, ol');
                if (list) minder.appendChild(list.cloneNode(true));
                document.documentElement.appendChild(minder);
            },
            hideMinder: function () {
                var minder = document.getElementById('wiz_outline_minder');
                if (minder) minder.parentNode.removeChild(minder);
            }
        },

        amend: {
            on: function () {
                state.amend = true;
            },
            off: function () {
                state.amend = false;
            },
            accept: function () {
                amendResolve('ins', 'del');
            },
            refuse: function () {
                amendResolve('del', 'ins');
            }
        },

        marker: {
            ToolType: {PENCIL: 'PENCIL', HIGHLIGHTER: 'HIGHLIGHTER', ERASER: 'ERASER', SHAPE: 'SHAPE'},

            /** A canvas over the whole page; an earlier drawing of the note is its background. */
            start: function () {
                var canvas = temp('canvas', 'wiz_marker_canvas');
                canvas.width = document.documentElement.scrollWidth;
                canvas.height = document.documentElement.scrollHeight;
                canvas.setAttribute('style', 'position:absolute;left:0;top:0;z-index:100;touch-action:none');
                var m = state.marker = {canvas: canvas, strokes: [], redo: [], tool: 'PENCIL', color: '#333333',
                    lineWidth: 4, scroll: false, stylus: false, highlighterOnly: false, base: null};
                var layer = body().querySelector('img.wiz-marker-layer');
                if (layer) {
                    m.base = new Image();
                    m.base.onload = markerDraw;
                    m.base.src = layer.src;
                }
                ['pointerdown', 'pointermove', 'pointerup'].forEach(function (t) {
                    canvas.addEventListener(t, markerPointer);
                });
                document.documentElement.appendChild(canvas);
                callback('markerInitiated', markerOptions());
            },
            set: function (tool) {
                state.marker.tool = tool;
                state.marker.scroll = false;
            },
            setColor: function (color) {
                state.marker.color = color;
            },
            setLineWidth: function (width) {
                state.marker.lineWidth = width;
            },
            setScrollMode: function (scroll) {
                state.marker.scroll = scroll;
                state.marker.canvas.style.pointerEvents = scroll ? 'none' : 'auto';
            },
            setHighlighterOnly: function (only) {
                state.marker.highlighterOnly = only;
            },
            setStylusMode: function (stylus) {
                state.marker.stylus = stylus;
            },
            clearPage: function () {
                var m = state.marker;
                m.strokes = [];
                m.redo = [];
                m.base = null;
                markerDraw();
                markerUndoState();
            },
            undo: function () {
                var m = state.marker;
                if (m.strokes.length) m.redo.push(m.strokes.pop());
                markerDraw();
                markerUndoState();
            },
            redo: function () {
                var m = state.marker;
                if (m.redo.length) m.strokes.push(m.redo.pop());
                markerDraw();
                markerUndoState();
            },
            /** Leaves drawing; what was drawn stays on the note as an image layer. */
            quit: function () {
                var m = state.marker;
                if (!m) return;
                var layer = body().querySelector('img.wiz-marker-layer');
                if (m.strokes.length || (layer && !m.base)) {
                    if (layer) layer.parentNode.removeChild(layer);
                    if (m.strokes.length || m.base) {
                        layer = document.createElement('img');
                        layer.className = 'wiz-marker-layer';
                        layer.setAttribute('style', 'position:absolute;left:0;top:0;pointer-events:none');
                        layer.src = m.canvas.toDataURL('image/png');
                        body().appendChild(layer);
                    }
                    changed();
                }
                m.canvas.parentNode.removeChild(m.canvas);
                state.marker = null;
            }
        }
    };

    // ------------------------------------------------------------ WizReader

    var WizReader = {
        insertCustomStyle: function (id, css, isTemp) {
            setStyle(id, css, isTemp);
        },

        /** {"nWords": ...}: words of latin text, plus each CJK character. */
        getWordCount: function () {
            var text = body().innerText || '';
            var cjk = text.match(/[\u3400-\u9fff\uf900-\ufaff]/g) || [];
            var words = text.replace(/[\u3400-\u9fff\uf900-\ufaff]/g, ' ').match(/[^\s]+/g) || [];
            return JSON.stringify({nWords: cjk.length + words.length});
        },

        /** Before the app leaves reading: a to-do ticked while reading is saved first. */
        closeDocument: function () {
            if (state.todoChanged) {
                note().setDocHtml(WizEditor.getContentHtml(), document.title);
                state.todoChanged = false;
            }
            note().onWizTodoReadCheckedClose();
        },

        todo: {
            /** The app's answer to checkDocLock: a locked note's to-do stays as it is. */
            onCheckDocLock: function (isLocked) {
                var todo = state.pendingTodo;
                state.pendingTodo = null;
                if (isLocked || !todo) return;
                toggleTodo(todo);
                state.todoChanged = true;
            }
        },

        pureRead: {
            on: function () {
                setStyle('wiz_pure_read', 'body {max-width: 40em; margin: 0 auto !important; font-family: serif !important;'
                    + ' line-height: 1.8 !important; background: #f7f3e8 !important; color: #333 !important}'
                    + ' iframe, embed, object, aside, nav, footer {display: none !important}', true);
            },
            off: function () {
                var style = document.getElementById('wiz_pure_read');
                if (style) style.parentNode.removeChild(style);
            }
        },

        highlight: {
            /** Marks each keyword in the body's text. */
            on: function (keywords) {
                var words = [].concat(keywords).filter(function (w) {
                    return w;
                });
                if (!words.length) return;
                var pattern = new RegExp('(' + words.map(function (w) {
                    return String(w).replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
                }).join('|') + ')', 'gi');
                var test = new RegExp(pattern.source, 'i');
                var walker = document.createTreeWalker(body(), NodeFilter.SHOW_TEXT, null, false), texts = [];
                while (walker.nextNode()) texts.push(walker.currentNode);
                texts.forEach(function (t) {
                    if (!test.test(t.data)) return;
                    var span = document.createElement('span');
                    span.innerHTML = t.data.replace(/&/g, '&amp;').replace(/</g, '&lt;')
                        .replace(pattern, '<span data-wiz-highlight="1" style="background:#ffeb3b">$1</span>');
                    while (span.firstChild) t.parentNode.insertBefore(span.firstChild, t);
                    t.parentNode.removeChild(t);
                });
            }
        }
    };

    window.WizEditor = WizEditor;
    window.WizReader = WizReader;
})(window);
