/*
 * Drives the web note editor hosted in an XWalk view from Java and answers its callbacks. Each
 * command is built as JavaScript source, wrapped by exeJsMethod in a try/catch that reports errors
 * back, and loaded as a javascript: URL on the UI thread. Scripts call back through
 * window.WizNote, whose method names match the @JavascriptInterface methods here, and most of
 * those forward straight to the JsInterface supplied by the host. loadInitScript starts the
 * editor, whose ready callback then triggers afterWizEditorInit and initNoteBody. A static save
 * status, shared by all instances, keeps temporary and final saves from overlapping.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.custom.WizXWalkView;
import cn.lormeza.note.R;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.WizMisc;

import java.util.List;

import org.xwalk.core.JavascriptInterface;

/**
 * 网页编辑模块的辅助类, 封装了对JS的访问
 */
public class EditJsHelper
{

	/**
	 * Save states held in SAVING_STATUS; finalSave and tempSave read and write it under the
	 * EditJsHelper class lock.
	 */
	public static int NOT_SAVING = 0;
	public static int TEMP_SAVING = 1;
	public static int FINAL_SAVING = 2;

	/**
	 * Static, so one status is shared by every helper instance: tempSave proceeds only from
	 * NOT_SAVING, while finalSave proceeds from any state except FINAL_SAVING.
	 */
	public static int SAVING_STATUS = NOT_SAVING;

	private Activity mActivity;
	private JsInterface mInterface;
	private WizXWalkView mXWalkView;

	public EditJsHelper(JsInterface inter, WizXWalkView xwalkview, Activity activity)
	{
		this.mInterface = inter;
		this.mXWalkView = xwalkview;
		this.mActivity = activity;
	}

	/**
	 * Host-side callbacks; the bridge methods below pass their arguments through unchanged, except
	 * that the auto-save flag is converted from text to boolean.
	 */
	public static interface JsInterface
	{

		void doTempSave(String documentHtml, String documentText, boolean isAutoSave);

		void setDocumentModified();

		void doFinalSave(String documentHtml, String documentText);

		void doCancelSave(String documentHtml, String documentText);

		void onClickSvg(String svgHtml);

		void onFirstInputText();

		void onEditorClickImage(String imageName);

		void onSelectionChange(String JsonStyle);

		void afterWizEditorInit();

		void initNoteBody(String documentHtml, String documentText);

		boolean isPersonalDocument();

		String getUserGuid();

		String getUserAlias();

		String getUserAvatarFileName(String userId);

		void saveFakeCookie(String cookie);

		void setDocumentType(String docType);

		void prepareCookie();

	}

	/**
	 * Wraps the script in an immediately invoked function whose catch logs the error to the
	 * console and hands error.stack to onJsException, so a failing command is written to the log
	 * file rather than lost.
	 */
	private void exeJsMethod(final String script)
	{
		loadUrl("javascript:(function(){try{" + script
				+ "}catch(error){console.error(error);window.WizNote.onJsException(error.stack)}})()");
	}

	/**
	 * Posts the load to the UI thread, so commands may be issued from any thread.
	 */
	private void loadUrl(final String url)
	{
		this.mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				EditJsHelper.this.mXWalkView.load(url, null);
			}
		});
	}

	void loadDocument(String filePath)
	{
		loadUrl(filePath);
	}

	/**
	 * Starts the editor in the page, restoring the scroll position (x, y) once it is ready.
	 * userInfo and usersData are inserted as raw JavaScript expressions, so they must already be
	 * valid JSON or object literals.
	 */
	public void loadInitScript(String userInfo, String usersData, String userId, double x, double y,
			boolean isTouch)
	{
		// Theme index 5 turns on the editor's night mode colours below.
		boolean isNight = WizSystemSettings.getThemeIndex(this.mActivity) == 5;
		int[] lineAry = this.mActivity.getResources().getIntArray(R.array.default_line_spacing);
		int lineSpace = lineAry[WizSystemSettings.getEditNoteLineSpacingIndex(this.mActivity)];
		// The array entry is divided by 10, so an entry of 15 gives a line-height of 1.5.
		float realLineSpace = Float.parseFloat(lineSpace + "") / 10;
		// Inside the ready callback, the script registers the selection listener, scrolls to (x,
		// y), and then calls afterWizEditorInit and initNoteBody with the initial HTML and text.
		// The chained insertCustomStyle calls apply the user's font size and line height with
		// !important.
		String initScript = "WizEditor.init({" + "document: window.document," + "lang: '"
				+ WizMisc.getLanguage() + "'," + "clientType: 'android'," + "userInfo: " + userInfo
				+ "," + "usersData: " + usersData + "," + "userNameEncoder: 'base64',"
				+ "dependencyUrl: 'file:///android_asset/wiz/dependency'," + "nightMode: {"
				+ "enable: " + isNight + "," + "color: '#7990b6'," + "bgColor: '#1f2126',"
				+ "brightness: '0.5'" + "},"
				+ "editor: {type: 'common',autoFocus: false,maxRedo: 100,"
				+ "callback: {redo: function(obj) {}}}"
				+ "}).on(function() {"
				+ "WizEditor.addListener(WizEditor.ListenerType.SelectionChange, function(style) {"
				+ "window.WizNote.onSelectionChange(JSON.stringify(style));"
				+ "});"
				+ "window.scrollTo("
				+ x
				+ ","
				+ y
				+ ");"
				+ "window.WizNote.afterWizEditorInit();"
				+ "window.WizNote.initNoteBody(WizEditor.getContentHtml(), WizEditor.getBodyText());"
				+ "})."
				+ "insertCustomStyle('edit_font_size', "
				+ "'html, body {font-size: "
				+ WizSystemSettings.getEditNoteFontSize(this.mActivity)
				+ " !important}', true)."
				+ "insertCustomStyle('edit_line_height', "
				+ "'html, body {line-height: "
				+ realLineSpace
				+ "!important}', true)."
				+ "insertDefaultStyle(false).link.on();";
		// The scroll hook is installed in its own wrapped script before init, so an error in one
		// does not stop the other.
		exeJsMethod("wizScroll.on(function(x){window.WizNote.onContentScroll(x);});");
		exeJsMethod(initScript);
	}

	@JavascriptInterface
	public void onContentScroll(int scrollY)
	{
		this.mXWalkView.onContentScroll(scrollY);
	}

	/**
	 * isAutoSave arrives as text from the page. Boolean.parseBoolean yields true only for "true",
	 * ignoring case; anything else, including null, gives false.
	 */
	@JavascriptInterface
	public void doTempSave(final String documentHtml, final String documentText, String isAutoSave)
	{
		this.mInterface.doTempSave(documentHtml, documentText, Boolean.parseBoolean(isAutoSave));
	}

	@JavascriptInterface
	public void doFinalSave(final String documentHtml, final String documentText)
	{
		this.mInterface.doFinalSave(documentHtml, documentText);
	}

	/**
	 * This method and onEditorClickImage move to the UI thread before calling the host. The other
	 * bridge methods call the host on whichever thread the bridge invokes them from.
	 */
	@JavascriptInterface
	public void doCancelSave(final String documentHtml, final String documentText)
	{
		this.mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				EditJsHelper.this.mInterface.doCancelSave(documentHtml, documentText);
			}
		});
	}

	@JavascriptInterface
	public void setDocumentType(String type)
	{
		this.mInterface.setDocumentType(type);
	}

	@JavascriptInterface
	public void setDocumentModified()
	{
		this.mInterface.setDocumentModified();
	}

	@JavascriptInterface
	public void onEditorClickImage(final String value)
	{
		this.mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				EditJsHelper.this.mInterface.onEditorClickImage(value);
			}
		});
	}

	/**
	 * Receives error.stack from the catch in exeJsMethod and writes it to the log file wrapped in
	 * an Exception.
	 */
	@JavascriptInterface
	public void onJsException(String JsStack)
	{
		Logger.printExceptionToFile(new Exception(JsStack));
	}

	@JavascriptInterface
	public void onClickWebView()
	{
	}

	@JavascriptInterface
	public void initNoteBody(final String documentHtml, final String documentText)
	{
		this.mInterface.initNoteBody(documentHtml, documentText);
	}

	@JavascriptInterface
	public void onClickedSvg(String content)
	{
		this.mInterface.onClickSvg(content);
	}

	@JavascriptInterface
	public void onSelectionChange(String JsonStyle)
	{
		this.mInterface.onSelectionChange(JsonStyle);
	}

	@JavascriptInterface
	public String getUserGuid()
	{
		return this.mInterface.getUserGuid();
	}

	@JavascriptInterface
	public boolean isPersonalDocument()
	{
		return this.mInterface.isPersonalDocument();
	}

	@JavascriptInterface
	public String getUserAlias()
	{
		return this.mInterface.getUserAlias();
	}

	@JavascriptInterface
	public String getUserAvatarFileName(String userGuid)
	{
		return this.mInterface.getUserAvatarFileName(userGuid);
	}

	@JavascriptInterface
	public void saveFakeCookie(String cookie)
	{
		this.mInterface.saveFakeCookie(cookie);
	}

	/**
	 * The page's text-input event is mapped to the host's onFirstInputText.
	 */
	@JavascriptInterface
	public void onInputText()
	{
		this.mInterface.onFirstInputText();
	}

	@JavascriptInterface
	public void afterWizEditorInit()
	{
		this.mInterface.afterWizEditorInit();
	}

	@JavascriptInterface
	public void prepareCookie()
	{
		this.mInterface.prepareCookie();
	}

	public void undo()
	{
		exeJsMethod("WizEditor.undo();");
	}

	public void redo()
	{
		exeJsMethod("WizEditor.redo();");
	}

	/**
	 * Joins the image paths with '*' into one argument, so names giving a.png and b.png produce
	 * index_files/a.png*index_files/b.png. The trailing '*' is then removed, which requires a
	 * non-empty list; on an empty builder, deleteCharAt(-1) throws.
	 */
	public void insertImages(List<String> nameList)
	{
		StringBuilder builder = new StringBuilder();
		String indexPath = "index_files" + "/";
		for (String str : nameList)
		{
			builder.append(indexPath + FileUtil.extractFileName(str) + "*");
		}
		builder.deleteCharAt(builder.length() - 1);
		exeJsMethod("WizEditor.img.insertByPath('" + builder.toString() + "')");
	}

	/**
	 * Uses the same index_files path form as insertImages, for a single image with no separator.
	 */
	public void insertImage(String name)
	{
		exeJsMethod("WizEditor.img.insertByPath('" + "index_files" + "/"
				+ FileUtil.extractFileName(name) + "')");
	}

	public void addAttachmentShortcut(String guid, String name)
	{
		exeJsMethod("WizEditor.img.insertAsAttachment('" + guid + "','" + name + "')");
	}

	public void replaceImage(String imageName)
	{
		exeJsMethod("WizEditor.img.replaceCur('" + imageName + "')");
	}

	public void deleteImage()
	{
		exeJsMethod("WizEditor.img.removeCur();");
	}

	public void execCommand(String command)
	{
		exeJsMethod("WizEditor.execCommand('" + command + "');");
	}

	/**
	 * Claims FINAL_SAVING under the class lock before asking the page for its content, so a second
	 * call while a final save is marked returns without doing anything. The page answers through
	 * doFinalSave.
	 */
	public void finalSave()
	{
		synchronized (EditJsHelper.class)
		{
			if (SAVING_STATUS == FINAL_SAVING)
			{
				return;
			}
			SAVING_STATUS = FINAL_SAVING;
		}
		exeJsMethod("window.WizNote.doFinalSave(WizEditor.getContentHtml(), WizEditor.getBodyText());");
	}

	/**
	 * Does not check or change SAVING_STATUS. The page answers through doCancelSave, which the
	 * host receives on the UI thread.
	 */
	public void cancelSave()
	{
		exeJsMethod("window.WizNote.doCancelSave(WizEditor.getContentHtml(), WizEditor.getBodyText());");
	}

	public void insertTODO()
	{
		exeJsMethod("WizEditor.todo.setTodo();");
	}

	public void insertText(String text)
	{
		// escape the text so it stays inside the JS string literal
		String escaped = text.replace("\\", "\\\\").replace("'", "\\'");
		// Backslashes are doubled before apostrophes are escaped, so the backslashes added for
		// quotes are not doubled again. Newlines then become <br/>, so a'b followed by a newline
		// and c is sent as a\'b<br/>c.
		exeJsMethod("insertText('" + escaped.replaceAll("\n", "<br/>") + "')");
	}

	public void insertOrderList()
	{
		execCommand("InsertOrderedList");
	}

	public void insertUnOrderList()
	{
		execCommand("InsertUnorderedList");
	}

	public void setCookie(String cookie)
	{
		exeJsMethod("getFakeCookie('" + cookie + "');");
	}

	public void setFontBold()
	{
		execCommand("bold");
	}

	public void setFontItalic()
	{
		execCommand("italic");
	}

	public void setFontUnderLine()
	{
		execCommand("underline");
	}

	public void setFontStrikeThrough()
	{
		execCommand("strikeThrough");
	}

	public void setFontLeft()
	{
		exeJsMethod("WizEditor.execCommand('indent',false)");
	}

	public void setFontRight()
	{
		exeJsMethod("WizEditor.execCommand('outdent',false)");
	}

	public void setFontSizeBigger()
	{
		exeJsMethod("makeFontLarger();");
	}

	public void setFontSizeDefault()
	{
		exeJsMethod("makeFontSize(18);");
	}

	public void setFontSizeSmaller()
	{
		exeJsMethod("makeFontSmaller();");
	}

	public void selectFontColor()
	{
		exeJsMethod("queryFontColor();");
	}

	public void setFontBarColor(String color)
	{
		exeJsMethod("setFontColor('" + color + "')");
	}

	/**
	 * JsonStyle is pasted unquoted, so it is evaluated as a JavaScript object literal, such as
	 * {'color': '#fc0404'} from setFontColor with Color1.
	 */
	private void modifySelectionDom(String JsonStyle)
	{
		exeJsMethod("WizEditor.modifySelectionDom(" + JsonStyle + ");");
	}

	public void setFontColor(FontColor color)
	{
		modifySelectionDom("{'color': '" + color.getColor() + "'}");
	}

	/**
	 * BgColorF carries an empty string, so it sends {'background-color': ''}.
	 */
	public void setBgColor(BgColor color)
	{
		modifySelectionDom("{'background-color': '" + color.getColor() + "'}");
	}

	public void setFontSize(FontSize size)
	{
		modifySelectionDom("{'font-size': '" + size.getFontSize() + "'}");
	}

	public void formatBlock(String pValue)
	{
		exeJsMethod("WizEditor.execCommand('formatBlock', false, '" + pValue + "')");
	}

	public void createSvg()
	{
		exeJsMethod("WizEditor.createSvg();");
	}

	public void removeFormat()
	{
		exeJsMethod("WizEditor.removeFormat(false, true, true)");
	}

	public void beginAmend()
	{
		exeJsMethod("WizEditor.amend.on();");
	}

	public void refuseAllAmend()
	{
		exeJsMethod("WizEditor.amend.refuse();");
	}

	public void acceptAllAmend()
	{
		exeJsMethod("WizEditor.amend.accept();");
	}

	public void endAmend()
	{
		exeJsMethod("WizEditor.amend.off();");
	}

	/**
	 * These hex values are sent unchanged as the colour in the style object built by setFontColor.
	 */
	public static enum FontColor
	{
		Color1("#fc0404"), Color2("#ff9604"), Color3("#20c820"), Color4("#1ebef3"), Color5("#9966ff"), Color6(
				"#999999"), Color7("#000000");
		private String color;

		private FontColor(String color)
		{
			this.color = color;
		}

		public String getColor()
		{
			return color;
		}
	}

	public static enum FontSize
	{
		Small("10pt"), Normal("12pt"), Big("14pt"), Large("16pt");
		private String size;

		private FontSize(String size)
		{
			this.size = size;
		}

		public String getFontSize()
		{
			return size;
		}
	}

	public static enum BgColor
	{
		BgColor1("#ffd7dd"),
		BgColor2("#ffff99"),
		BgColor3("#ccffcc"),
		BgColor4("#b3feff"),
		BgColorF("");

		private String color;

		private BgColor(String color)
		{
			this.color = color;
		}

		public String getColor()
		{
			return color;
		}
	}

	/**
	 * Proceeds only when no save is marked, and marks TEMP_SAVING. The flag appears twice in the
	 * script: isAutoSave true gives getContentHtml({isSaveTemp:false}) and a final argument of
	 * true, which doTempSave parses back from text.
	 */
	public void tempSave(boolean isAutoSave)
	{
		synchronized (EditJsHelper.class)
		{
			if (SAVING_STATUS != NOT_SAVING)
			{
				return;
			}
			SAVING_STATUS = TEMP_SAVING;
		}
		exeJsMethod("window.WizNote.doTempSave(WizEditor.getContentHtml({isSaveTemp:" + !isAutoSave
				+ "}), WizEditor.getBodyText(), " + isAutoSave + ");");
	}

	/**
	 * A padding of 48 inserts body {padding-top:48px !important} as the custom style named
	 * top_padding_css.
	 */
	public void setTopPadding(int topPadding)
	{
		String cssTopPadding = "body {padding-top:" + topPadding + "px !important}";
		exeJsMethod("WizEditor.insertCustomStyle('top_padding_css', '" + cssTopPadding + "', true)");
	}

	public void setBottomPadding(int bottomPadding)
	{
		String cssBottomPadding = "body {padding-bottom:" + bottomPadding + "px !important}";
		exeJsMethod("WizEditor.insertCustomStyle('bottom_padding_css', '"
				+ cssBottomPadding + "', true)");
	}

	/**
	 * This method and the lifecycle methods below do nothing when no view was supplied.
	 */
	public void destroyXWalkView()
	{
		if (this.mXWalkView != null)
		{
			this.mXWalkView.removeAllViews();
			this.mXWalkView.onDestroy();
		}
	}

	/**
	 * Stops the page's timers as well as hiding the view; resumeXWalkView undoes both.
	 */
	public void pauseXWalkView()
	{
		if (this.mXWalkView != null)
		{
			this.mXWalkView.pauseTimers();
			this.mXWalkView.onHide();
		}
	}

	public void resumeXWalkView()
	{
		if (this.mXWalkView != null)
		{
			this.mXWalkView.resumeTimers();
			this.mXWalkView.onShow();
		}
	}

	public void newIntentXWalkView(Intent intent)
	{
		if (this.mXWalkView != null)
		{
			this.mXWalkView.onNewIntent(intent);
		}
	}

}
