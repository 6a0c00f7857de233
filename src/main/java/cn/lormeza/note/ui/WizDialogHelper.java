/*
 * Builds and shows the app's AlertDialogs from one themed builder: private builder methods add a
 * title, a message, buttons or choice lists on top of createAlertDialog, and public show methods
 * either call show on the result or create, adjust and then show it. Higher-level helpers wire
 * these dialogs to settings, the document database, the payment helper and activity launches,
 * mostly through anonymous listeners that capture the calling activity. Dialog work must run on
 * the main thread. showWizSimpleFinishActivityDialogQuietlyInThread meets this by posting to a
 * shared main-looper Handler, and the quiet variants go through showAlertDialogQuietly, which
 * ignores the window-token error.
 */
package cn.lormeza.note.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cn.lormeza.note.R;
import cn.lormeza.note.UpgradeVIPActivity;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.sdk.PayHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMedalUtil;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Holds no state apart from mUIHandler, and every member is static, so callers never create an
 * instance.
 */
public class WizDialogHelper {

	/**
	 * Created at class load on the main looper, so runnables posted through it run on the UI
	 * thread whichever thread posts them; every caller shares it.
	 */
	private static Handler mUIHandler = new Handler(Looper.getMainLooper());

	/**
	 * Cancels the dialog before finishing the activity, so the dialog is closed before the window
	 * that owns it goes away.
	 */
	public static OnClickListener getFinishListener(final Activity activity) {
		return new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				activity.finish();
			}
		};
	}

	/**
	 * Single root for every builder here: each dialog takes the app dialog theme from this call,
	 * so changing the style changes every dialog this helper makes.
	 */
	public static AlertDialog.Builder createAlertDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Wiz_Dialog);
		return builder;
	}

	/**
	 * 单项选择对话框Builder
	 *
	 * @param context
	 *            : 上下文
	 * @param title
	 *            : 标题
	 * @param items
	 *            : 选项列表
	 * @param selItem
	 *            : 已选选项
	 * @param listener
	 *            : 选项改变监听器
	 */
	public static AlertDialog.Builder singleChoiceBuilder(Activity context,
														  int title, CharSequence[] items, int selItem,
														  OnClickListener listener) {
		// Item taps go only to listener and do not close the dialog; callers that want it closed
		// call dismiss themselves, as showSortByDialog does. Cancel has a null listener, so it
		// just dismisses.
		return createAlertDialog(context).setTitle(title).setSingleChoiceItems(items,
				selItem, listener).setNegativeButton(R.string.cancel, null);
	}

	/**
	 * Same chain as the resource-title overload, with a ready string as the title.
	 */
	private static AlertDialog.Builder singleChoiceBuilder(Activity context,
														   String title, CharSequence[] items, int selItem,
														   OnClickListener listener) {
		return createAlertDialog(context).setTitle(title).setSingleChoiceItems(items,
				selItem, listener).setNegativeButton(R.string.cancel, null);
	}

	/**
	 * 多项选择对话框Builder
	 *
	 * @param context
	 *            : 上下文
	 * @param title
	 *            : 标题
	 * @param items
	 *            : 选项列表
	 * @param selItem
	 *            : 已选选项
	 * @param listener
	 *            : 选项改变监听器
	 * @param okListener
	 *            : 确定按钮监听器
	 */
	private static AlertDialog.Builder multiChoiceBuilder(Activity context,
														  int title, CharSequence[] items, boolean[] selItem,
														  DialogInterface.OnMultiChoiceClickListener listener, OnClickListener okListener) {
		// selItem gives the starting checked state of each item, index for index with items; OK
		// reports to okListener while Cancel only dismisses.
		return createAlertDialog(context).setTitle(title).setMultiChoiceItems(items,
				selItem, listener).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, okListener);
	}

	/**
	 * 多项选择 弹出对话框
	 *
	 * @param context
	 *            : 上下文
	 * @param title
	 *            : 标题
	 * @param items
	 *            : 选项列表
	 * @param listener
	 *            : 选项点击监听器
	 */
	private static AlertDialog.Builder multiItemsBuilder(Activity context,
														 int title, CharSequence[] items, OnClickListener listener) {
		// Plain list with no buttons: a tap reports its index to listener and the dialog closes.
		return createAlertDialog(context).setTitle(title).setItems(items, listener);
	}

	private static AlertDialog.Builder multiItemsBuilder(Activity context,
														 String title, CharSequence[] items, OnClickListener listener) {
		return createAlertDialog(context).setTitle(title).setItems(items, listener);
	}

	/**
	 * 自定义对话框
	 */
	private static AlertDialog.Builder customViewBuilder(Activity activity, View view) {
		return createAlertDialog(activity).setView(view);
	}

	private static AlertDialog.Builder customViewBuilder(Activity activity, int viewId) {
		// The layout resource is inflated when the dialog is created, so callers get no reference
		// to its views from this method.
		return createAlertDialog(activity).setView(viewId);
	}

	/**
	 * 自定义两按钮对话框 Builder
	 *
	 * @param title
	 *            : 标题
	 * @param msgResId
	 *            : 消息
	 * @param negBtn
	 *            : 第1项按钮
	 * @param pos_btn
	 *            : 第2项按钮
	 */
	public static AlertDialog.Builder twoBtnBuilder(Activity activity,
													int title, int msgResId, int negBtn,
													OnClickListener negtiveListener, int pos_btn,
													OnClickListener positiveListener) {
		// Resolves the message resource right away and hands over to the string overload, so both
		// forms end in the same builder chain.
		String msg = activity.getString(msgResId);
		return twoBtnBuilder(activity, title, msg, negBtn, negtiveListener, pos_btn, positiveListener);
	}

	private static AlertDialog.Builder twoBtnBuilder(Activity activity,
													 int title, String msg, int negBtn,
													 OnClickListener negtiveListener, int pos_btn,
													 OnClickListener positiveListener) {
		// With a null listener a button still closes the dialog; a listener runs first and the
		// dialog then closes.
		return createAlertDialog(activity).setTitle(title).setMessage(msg).setNegativeButton(
				negBtn,	negtiveListener).setPositiveButton(pos_btn,	positiveListener);
	}

	/**
	 * 自定义一个按钮对话框 Builder
	 *
	 * @param title
	 *            : 标题
	 * @param msg
	 *            : 消息
	 */
	private static AlertDialog.Builder oneBtnBuilder(Activity activity,
													 int title, String msg, int btn, OnClickListener listener) {
		// Only a positive button is set, so there is no second choice; with a null listener
		// tapping it just closes the dialog.
		return createAlertDialog(activity).setTitle(title).setMessage(msg).setPositiveButton(
						btn, listener);
	}

	private static AlertDialog.Builder oneBtnBuilder(Activity activity,
													 int title, int msgResId, int btn, OnClickListener listener) {
		String msg = activity.getString(msgResId);
		return oneBtnBuilder(activity, title, msg, btn, listener);
	}

	private static AlertDialog.Builder twoWizBuilder(Activity activity,
													 String msg, int negBtn,
													 OnClickListener negtiveListener, int pos_btn,
													 OnClickListener positiveListener) {
		// Fixes the title to the app name, while the button labels stay chosen by the caller.
		return twoBtnBuilder(activity, R.string.app_name, msg, negBtn, negtiveListener, pos_btn, positiveListener);
	}

	private static AlertDialog.Builder twoWizBuilder(Activity activity, int msgResId, int negBtn, OnClickListener negtiveListener, int pos_btn,
									 OnClickListener positiveListener) {
		return twoWizBuilder(activity, activity.getString(msgResId), negBtn, negtiveListener, pos_btn, positiveListener);
	}

	private static AlertDialog.Builder twoOkCancelBuilder(Activity activity,
														  int title, String msg, OnClickListener cancelListener,
														  OnClickListener okListener) {
		// cancelListener goes to the negative Cancel button and okListener to the positive OK
		// button.
		return twoBtnBuilder(activity, title, msg, R.string.cancel,
				cancelListener, R.string.ok, okListener);
	}

	private static AlertDialog.Builder twoOkCancelBuilder(Activity activity,
														  int title, int msgResId, OnClickListener cancelListener,
														  OnClickListener okListener) {
		return twoBtnBuilder(activity, title, msgResId, R.string.cancel,
				cancelListener, R.string.ok, okListener);
	}

	private static AlertDialog.Builder oneOkWizBuilder(Activity activity,
													   String msg, OnClickListener listener) {
		// App-name title with a single OK button.
		return oneBtnBuilder(activity, R.string.app_name, msg, R.string.ok, listener);
	}

	private static AlertDialog.Builder oneOkWizBuilder(Activity activity, int msgResId, OnClickListener listener) {
		return oneBtnBuilder(activity, R.string.app_name, msgResId, R.string.ok, listener);
	}

	private static AlertDialog.Builder oneWizBuilder(Activity activity,
													 String msg, int btn, OnClickListener listener) {
		// The title here is R.string.title, not the app name the other Wiz builders use.
		return oneBtnBuilder(activity, R.string.title, msg, btn, listener);
	}

	public static AlertDialog.Builder oneWizBuilder(Activity activity, int msgResId, int btn, OnClickListener listener) {
		return oneBtnBuilder(activity, R.string.title, msgResId, btn, listener);
	}

	private static AlertDialog.Builder oneOkBuilder(Activity activity,
													int title, String msg, OnClickListener listener) {
		// Title chosen by the caller, with one OK button.
		return oneBtnBuilder(activity, title, msg, R.string.ok, listener);
	}

	private static AlertDialog.Builder oneOkBuilder(Activity activity, int title, int msgResId, OnClickListener listener) {
		return oneBtnBuilder(activity, title, msgResId, R.string.ok, listener);
	}

	/*************************** Show Dialog ************************/

	/**
	 * Dialog with app name title and an "OK" button
	 * @param activity
	 * @param msgResId: Message String Resource
	 */
	public static void showOneOkWizDialog(Activity activity, int msgResId, OnClickListener listener) {
		// Shows straight from the builder and returns nothing, so callers cannot dismiss this
		// dialog later.
		oneOkWizBuilder(activity, msgResId, listener).show();
	}

	public static void showOneOkWizDialog(Activity activity, String msg, OnClickListener listener) {
		oneOkWizBuilder(activity, msg, listener).show();
	}

	public static void showOneOkDialog(Activity activity, int title, String msg, OnClickListener listener) {
		oneOkBuilder(activity, title, msg, listener).show();
	}

	/**
	 * Dialog with two button, non wizNote title.
	 * @param activity
	 * @param title : Dialog Title
	 * @param msg : Dialog Message String Resource
	 * @param negBtn : Left Button Resource
	 * @param negtiveListener: Left Button Click Listener
	 * @param pos_btn: Right Button Resource
	 * @param positiveListener: Right Button Click Listener
	 */
	public static AlertDialog showTwoBtnDialog(Activity activity,
											   int title, int msg, int negBtn, OnClickListener negtiveListener,
											   int pos_btn, OnClickListener positiveListener) {
		// builder.show() creates and shows in one step and returns the dialog so the caller can
		// dismiss it later.
		return twoBtnBuilder(activity, title, msg, negBtn, negtiveListener, pos_btn,
				positiveListener).show();
	}

	public static AlertDialog showTwoBtnDialog(Activity activity,
											   int title, String msg, int negBtn, OnClickListener negtiveListener,
											   int pos_btn, OnClickListener positiveListener) {
		// Creates and then shows; the caller gets back the same kind of shown dialog as from the
		// resource overload.
		AlertDialog dialog = twoBtnBuilder(activity, title, msg, negBtn, negtiveListener, pos_btn, positiveListener).create();
		dialog.show();
		return dialog;
	}

	/**
	 * Dialog with "WizNote" title , two button
	 * @param activity
	 * @param msg
	 * @param cancelListenr
	 * @param okListener
	 */
	public static AlertDialog showTwoOkCancelWizDialog(Activity activity, int msg, OnClickListener cancelListenr, OnClickListener okListener) {
		// Unlike the string overload below, this returns the shown dialog.
		return twoBtnBuilder(activity, R.string.app_name, msg, R.string.cancel, cancelListenr, R.string.ok, okListener).show();
	}

	public static void showTwoOkCancelWizDialog(Activity activity, String msg, OnClickListener cancelListener, OnClickListener okListener) {
		twoBtnBuilder(activity, R.string.app_name, msg, R.string.cancel, cancelListener, R.string.ok, okListener).show();
	}

	public static void showTwoWizDialog(Activity activity, int msgResId, int negBtn, OnClickListener negtiveListener, int pos_btn,
										OnClickListener positiveListener) {
		twoWizBuilder(activity, msgResId, negBtn, negtiveListener, pos_btn, positiveListener).show();
	}

	/**
	 * Dialog with "OK" and "Cancel" button
	 * @param title
	 * @param msgResId
	 * @param cancelListener
	 * @param okListener
	 */
	public static void showTwoOkCancelDialog(Activity activity, int title, int msgResId, OnClickListener cancelListener, OnClickListener okListener) {
		twoOkCancelBuilder(activity, title, msgResId, cancelListener, okListener).show();
	}

	public static void showTwoOkCancelDialog(Activity activity, int title, String msg, OnClickListener cancelListener, OnClickListener okListener) {
		twoOkCancelBuilder(activity, title, msg, cancelListener, okListener).show();
	}

	/**
	 * Show single choice dialog
	 * @param title
	 * @param item
	 * @param checkedItem
	 * @param itemSelectedListener
	 */
	public static void showSingleChoiceDialog(Activity activity, int title, CharSequence[] item, int checkedItem, OnClickListener itemSelectedListener) {
		singleChoiceBuilder(activity, title, item, checkedItem, itemSelectedListener).show();
	}

	/**
	 * Takes one string id per item, turns them into labels through WizLocalMisc.IdsToStrs and
	 * delegates; checkedItem indexes the resulting array.
	 */
	public static void showSingleChoiceDialog(Activity activity, int title, int itemIds[], int checkedItem, OnClickListener itemSelectedListener) {
		CharSequence items[] = WizLocalMisc.IdsToStrs(itemIds, activity);
		showSingleChoiceDialog(activity, title, items, checkedItem, itemSelectedListener);
	}

	public static void showSingleChoiceDialog(Activity activity, int title,
											  int itemIds, int checkedItem, OnClickListener itemSelectedListener) {
		// Here itemIds names one string-array resource, not a list of ids; its entries become the
		// choices in order.
		String strArray[] = activity.getResources().getStringArray(itemIds);
		showSingleChoiceDialog(activity, title, strArray, checkedItem, itemSelectedListener);
	}

	/**
	 * Show Multi Choice Dialog
	 * @param title
	 * @param item
	 * @param checkedItems
	 * @param itemCheckedListener
	 * @param okListener
	 */
	public static void showMultiChoiceDialog(Activity activity, int title, CharSequence[] item, boolean[] checkedItems,
											 DialogInterface.OnMultiChoiceClickListener itemCheckedListener, OnClickListener okListener) {
		multiChoiceBuilder(activity, title, item, checkedItems, itemCheckedListener, okListener).show();
	}

	public static void showMultiChoiceDialog(Activity activity, int title, int[] itemIds, boolean[] checkedItems,
											 DialogInterface.OnMultiChoiceClickListener itemCheckedListener, OnClickListener okListener) {
		// Converts the ids while checkedItems stays aligned by index with them.
		CharSequence[] items = WizLocalMisc.IdsToStrs(itemIds, activity);
		showMultiChoiceDialog(activity, title, items, checkedItems, itemCheckedListener, okListener);
	}

	/**
	 * Show Multi Items Dialog
	 * @param title
	 * @param item
	 * @param listener
	 */
	public static AlertDialog showMultiItemsDialog(Activity activity,
												   int title, CharSequence[] item, OnClickListener listener) {
		// Returns the shown dialog so callers can dismiss it.
		return multiItemsBuilder(activity, title, item, listener).show();
	}

	public static AlertDialog showMultiItemsDialog(Activity activity, int title, int[] itemIds, OnClickListener listener) {
		CharSequence[] items = WizLocalMisc.IdsToStrs(itemIds, activity);
		return showMultiItemsDialog(activity, title, items, listener);
	}

	/**
	 * Show cusview with two button
	 * @param title
	 * @param cusView
	 * @param negBtn
	 * @param negtiveListener
	 * @param pos_btn
	 * @param positiveListener
	 */
	public static void showCustomTwoTitle(Activity activity, int title, View cusView,
										  int negBtn, OnClickListener negtiveListener, int pos_btn,
										  OnClickListener positiveListener) {
		// The custom view sits below the title and above the two buttons; each listener runs
		// before the dialog closes.
		customViewBuilder(activity, cusView).setTitle(title).setNegativeButton(negBtn,
				negtiveListener).setPositiveButton(pos_btn, positiveListener).show();
	}

	public static Dialog showCustomTwo(Activity activity, View cusView, int negBtn, OnClickListener negtiveListener, int pos_btn,
									   OnClickListener positiveListener) {
		// Same as showCustomTwoTitle but without a title, and it returns the shown dialog.
		return customViewBuilder(activity, cusView).setNegativeButton(negBtn, negtiveListener).setPositiveButton(pos_btn, positiveListener).show();
	}

	/**
	 * Builds the dialog without showing it; the caller decides when it appears, and the keyboard
	 * request below fires at that point.
	 */
	public static Dialog createAlertDialogBySoftInputWindow(final Activity ctx, int title, View view, final EditText editText,
				OnClickListener okListener, OnClickListener cancelListener) {
		AlertDialog.Builder builder = WizDialogHelper.createAlertDialog(ctx);
		builder.setTitle(ctx.getString(title))
		.setPositiveButton(R.string.ok, okListener)
		.setNegativeButton(R.string.cancel, cancelListener);
		final AlertDialog dialog = builder.create();
		// The view is attached to the created dialog with zero spacing on every side, not through
		// the builder, so no extra padding surrounds it.
		dialog.setView(view, 0, 0, 0, 0);
		// The keyboard is requested only once the dialog is shown, when editText sits in a visible
		// window; SHOW_IMPLICIT marks the request as not made explicitly by the user.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				final InputMethodManager imm = (InputMethodManager) ctx
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		return dialog;
	}

	public static void showSDCardUnAvailableDialog(final Activity activity) {
		showOneOkWizDialog(activity, R.string.prompt_sdcard_unavailable,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK opens the system settings screen named by this action string; the
						// dialog closes on its own.
						Intent intent = new Intent("android.settings.MEMORY_CARD_SETTINGS");
						activity.startActivity(intent);
					}
				});
	}

	public static void showExternalStorageUnavailableDialog(final Activity activity) {
		// Null listener: OK only closes the dialog and the activity stays.
		showOneOkWizDialog(activity, R.string.err_external_storage_unavailable, null);
	}

	public static void showExternalStorageUnavailableFinishActivityDialog(final Activity activity) {
		// Same message, but OK also finishes the activity through getFinishListener.
		showOneOkWizDialog(activity, R.string.err_external_storage_unavailable,
				getFinishListener(activity));
	}

	public static void showNetworkErrorDialog(Activity activity) {
		showOneOkWizDialog(activity, R.string.error_message_no_network, null);
	}

	public static void showCopyInnerLinkDialog(Activity activity) {
		// The layout comes from a resource, and the only button is OK, which just closes the
		// dialog.
		createAlertDialog(activity)
		   .setView(R.layout.dialog_copy_inner_link)
		   .setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * The settings button opens the app's details page and always finishes the activity, while
	 * Cancel finishes it only when finish is true.
	 */
	public static void showPermissionDenyDialog(final Activity activity,
			int msgResId, final boolean finish) {
		final OnClickListener settingsListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WizLocalMisc.openSettingsAppDetail(activity);
				activity.finish();
			}
		};
		OnClickListener cancelListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (finish) {
					activity.finish();
				}
			}
		};
		// setCancelable(false) blocks the back key and outside touch, so one of the two buttons
		// must be chosen.
		twoWizBuilder(activity, msgResId, R.string.cancel, cancelListener,
				R.string.title_settings, settingsListener).setCancelable(false).show();
	}

	public static AlertDialog getSwitch2MsgDialog(Activity activity,
			int title, int msgResId, OnClickListener switchListener,
			OnClickListener logoutListener) {
		// Returns a dialog that is not yet shown; switchListener is wired to the Cancel button and
		// logoutListener to OK.
		return twoOkCancelBuilder(activity, title, msgResId, switchListener, logoutListener)
				.create();
	}

	public static void showNetworkException(final Activity activity, Exception e, final NetworkErrorAction errorAction) {
		// Does nothing unless activity is the current top activity, so screens in the background
		// show no error.
		if(WizApplication.getTopActivity() != activity) {
			return;
		}
		// Being offline takes priority over the exception itself; errorAction is used only inside
		// the listeners of this dialog and the credential dialog.
		if(!NetworkUtil.isOnline()) {
			showOneOkWizDialog(activity, R.string.err_network_unavailable, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					errorAction.networkNotAvailable();
				}

			});
			return;
		}
		if(e instanceof ReturnCodeException) {
			ReturnCodeException exception = (ReturnCodeException) e;
			int code = exception.getCode();
			// For code 60000 the exception's own message is shown as is, with no callback.
			if (code == 60000) {
				showOneOkWizDialog(activity, e.getMessage(), null);
			} else if (code == 31001
					|| code == 31002
					) {
				// wrong user name or password: the dialog can't be dismissed by back key or outside touch
				OnClickListener listener = new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						errorAction.userError();
					}

				};
				DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				};


				String msg = activity.getString(R.string.prompt_error_of_user_or_password);

				// Created instead of shown from the builder so that outside touch and key handling
				// are set before it appears; OK is then the only way out, so userError runs each
				// time it closes.
				Dialog dlg = oneOkWizBuilder(activity, msg, listener).create();
				dlg.setCanceledOnTouchOutside(false);
				dlg.setOnKeyListener(keyListener);
				dlg.show();
			} else {
				// Any other code is only logged to file and shows no dialog; an exception that is
				// not a ReturnCodeException produces nothing while online.
				Logger.printExceptionToFile(e);
			}
		}
	}

	public static AlertDialog showKnowMoreDialog(final Activity activity,
													  int title, int descResId, final String descriptionUrl) {

		// Opens descriptionUrl in a browser and then cancels the dialog; the Close button only
		// cancels.
		final OnClickListener moreListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WizLocalMisc.openUrlByBrowser(activity, descriptionUrl);
				dialog.cancel();
			}
		};
		return WizDialogHelper.showTwoBtnDialog(activity, title, descResId, R.string.close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}, R.string.dialog_more_description, moreListener);
	}

	public static void showWizSimpleDialogQuietly(Activity activity, String msg) {
		// App-name dialog with OK, shown through the quiet path so a dead window token is ignored.
		showAlertDialogQuietly(oneOkWizBuilder(activity, msg, null));
	}
	public static void showWizSimpleFinishActivityDialogQuietlyInThread(final Activity activity, final String msg) {
		// Callable from a worker thread: both building and showing run later on the main thread,
		// and if the activity's window is gone by then the token error is swallowed.
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				showAlertDialogQuietly(oneOkWizBuilder(activity, msg, getFinishListener(activity)));
			}
		});
	}

	public static void showAlertDialogQuietly(AlertDialog.Builder builder) {
		try {
			// show() throws BadTokenException when the activity's window token is no longer valid,
			// for example after the activity has finished; the trace is printed and no dialog
			// appears.
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	public static void showVipDialog(Activity activity, int msg) {
		// Resolves the message resource, then uses the string form.
		showVipDialog(activity, activity.getString(msg));
	}

	public static void showVipDialog(final Activity aty, String msg) {
		// Cancel has a null listener and so just closes; Upgrade starts the VIP activity for a
		// result from aty.
		showTwoBtnDialog(aty, R.string.app_name, msg, R.string.cancel, null, R.string.upgrade,
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeVIPActivity.startForResult(aty);
			}
		});
	}

	public static void showSortByDialog(final Activity activity) {
		// Preselects the stored sort index.
		singleChoiceBuilder(activity, R.string.sort, activity.getResources().getStringArray(R.array.sort_type),
            WizSystemSettings.getDocumentsSortTypeIndex(activity), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A single-choice tap does not close the dialog, so after getNewMedal(11, true)
                // and storing the chosen index as the sort type, it dismisses explicitly.
                WizMedalUtil.getNewMedal(11, true);
                WizSystemSettings.setDocumentsSortType(activity, which);
                dialog.dismiss();
            }
        }).create().show();
	}

	public static void showCustomNoteListDialog(final Activity activity) {
		// Working copy of the two options: index 0 starts from isViewOptionShowAbs and index 1
		// from isViewOptionShowPic, in the same order as itemsRes below.
		final boolean[] items = new boolean[] {WizSystemSettings.isViewOptionShowAbs(activity),
				WizSystemSettings.isViewOptionShowPic(activity)};
		OnClickListener ok = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Settings change only on OK, and Cancel drops the toggles. After saving both
				// options it sends the sort-type event with the current, unchanged sort index and
				// then calls getNewMedal(12, true).
				WizSystemSettings.setViewOptionsShowAbs(activity, items[0]);
				WizSystemSettings.setViewOptionsShowPic(activity, items[1]);
				WizEventsCenter.sendSortTypeChangedMessage(WizSystemSettings.getDocumentsSortTypeIndex(activity));
                WizMedalUtil.getNewMedal(12, true);
			}
		};
		DialogInterface.OnMultiChoiceClickListener itemLst = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Keeps the shared array in step with each toggle so OK reads the latest state.
				items[which] = isChecked;
			}
		};

		int title = R.string.action_view_option;
		int[] itemsRes = {R.string.option_show_abstract, R.string.option_show_image};
		showMultiChoiceDialog(activity, title, itemsRes, items, itemLst, ok);
	}

	public static void setDialogStatus(DialogInterface dialog,
			boolean showing) {
		// Through reflection, writes the negation of showing into the mShowing field declared by
		// the direct superclass of the dialog's class. Any failure, including a missing field, is
		// printed and, when showing is false, falls back to dismiss.
		Class clz = dialog.getClass();
		try {
			Field fld = clz.getSuperclass().getDeclaredField("mShowing");
			fld.setAccessible(true);
			fld.set(dialog, !showing);

		} catch (Exception e) {
			e.printStackTrace();

			if(!showing) {
				dialog.dismiss();
			}
		}
	}

	public interface OnDeleteDoc {
		void onDelete();
	}
	public static void showDeleteUnExistDocDialog(final Activity activity, final WizObject.WizDocumentWithKb doc, final OnDeleteDoc onDeleteDoc) {
		// The user id is read once when the dialog opens; the database is chosen only when OK is
		// tapped.
		final String userId = WizAccountSettings.getUserId(activity);
		OnClickListener ok = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A kbGuid holding the literal text "null" is replaced with an empty string; any
				// other value, null included, passes through unchanged.
				String kbGuid = TextUtils.equals(doc.kbGuid, "null") ? "" : doc.kbGuid;
				WizDatabase db = WizDatabase.getDb(activity, userId, kbGuid);
				// Deletes only when the current database allows editing this document, otherwise
				// shows a toast; the four true flags are passed as is.
				if (db.canEditCurrentDocument(doc.guid)) {
					db.removeDocument(doc.guid, true, true, true, true);
				} else {
					ToastUtil.showShortToast(activity, R.string.no_delete_other_notes_permission);
				}
				// onDeleteDoc runs after either outcome, and the Cancel listener calls it too, so
				// callers get one callback whichever button is tapped.
				if (null != onDeleteDoc) {
					onDeleteDoc.onDelete();
				}
			}

		};
		OnClickListener cancel = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (null != onDeleteDoc) {
					onDeleteDoc.onDelete();
				}
			}
		};

		// The note title fills the format argument of the prompt string.
		String tip = activity.getString(R.string.delete_note_on_phone, doc.title);
		showTwoOkCancelWizDialog(activity, tip, cancel, ok);
	}

	/*
	 * 购买VIP
	 */
	public static void showBuyVIPDialog(final Activity activity, final PayHelper.GoodsType type, final PayHelper.PayCallback payCallback) {
		// Labels are given as string ids, and the click handler switches on items[which], so
		// reordering this array keeps each action tied to its label.
		final int[] items = new int[]{
				R.string.purchase_by_alipay,
				R.string.purchase_by_wechat,
		};
		showMultiItemsDialog(activity, R.string.payment_method, items,
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only MonthVip and YearVip start a payment, and any other goods type does
				// nothing. Each tap builds a new PayHelper with the caller's callback.
				switch (items[which]) {
					case R.string.purchase_by_alipay:
						if (type == PayHelper.GoodsType.MonthVip) {
							new PayHelper(activity, payCallback).payMonthVip(PayHelper.PayMethod.AliPay);
						} else if (type == PayHelper.GoodsType.YearVip) {
							new PayHelper(activity, payCallback).payYearVip(PayHelper.PayMethod.AliPay);
						}
						break;
					case R.string.purchase_by_wechat:
						if (type == PayHelper.GoodsType.MonthVip) {
							new PayHelper(activity, payCallback).payMonthVip(PayHelper.PayMethod.WeChat);
						} else if (type == PayHelper.GoodsType.YearVip) {
							new PayHelper(activity, payCallback).payYearVip(PayHelper.PayMethod.WeChat);
						}
						break;
				}
			}
		});
	}

	/** The store's feature and template purchases: the payment method, then PayHelper. */
	public static void showBuyFeatureDialog(final Activity activity, final PayHelper.PayCallback payCallback, final WizObject.WizAdvanceFeature feature) {
		// A feature purchase passes a null template id, which sends showBuyDialog down the
		// payFeature path with feature.name.
		showBuyDialog(activity, payCallback, null, feature.name);
	}

	public static void showBuyTemplateDialog(final Activity activity, final PayHelper.PayCallback payCallback, final WizObject.WizTemplate template) {
		// The numeric template id becomes a string and is never null, so the template path is
		// taken.
		showBuyDialog(activity, payCallback, String.valueOf(template.id), null);
	}

	private static void showBuyDialog(final Activity activity, final PayHelper.PayCallback payCallback, final String templateId, final String featureId) {
		final int[] items = new int[]{R.string.purchase_by_alipay, R.string.purchase_by_wechat};
		showMultiItemsDialog(activity, R.string.payment_method, items, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any label other than the first maps to the second payment method; then a
				// non-null templateId selects payTemplate, otherwise payFeature.
				PayHelper.PayMethod method = items[which] == R.string.purchase_by_alipay ? PayHelper.PayMethod.AliPay : PayHelper.PayMethod.WeChat;
				if (templateId != null) {
					new PayHelper(activity, payCallback).payTemplate(templateId, method);
				} else {
					new PayHelper(activity, payCallback).payFeature(featureId, method);
				}
			}
		});
	}

	public static void showGetMedalDialog(Activity activity) {
		// The same string is used as both title and message, with a plain OK.
		showOneOkDialog(activity, R.string.medals_title, activity.getString(R.string.medals_title), null);
	}

	public static Dialog showFingerDialog(Activity activity,final OnClickListener finCancel,final OnClickListener finPwd) {
		AlertDialog dialog = WizDialogHelper.customViewBuilder(activity, R.layout.dialog_finger)
				.setTitle(R.string.app_name)
				.setNegativeButton(R.string.cancel, finCancel)
				.setPositiveButton(R.string.use_password, finPwd)
				.create();
		// Outside taps are ignored and the key listener consumes back, so only Cancel or the
		// password button closes the dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// True consumes only the back key; every other key keeps its default handling.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		dialog.show();
		return dialog;
	}

	public static void showFreeSyncError(final Activity aty, String code) {
		// code must be a decimal integer string, or Integer.valueOf throws NumberFormatException
		// before any dialog. Codes 30321, 30322 and 30323 each pick a message, and any other value
		// leaves the text empty.
		int intCode = Integer.valueOf(code);
		String tip = "";
		if (intCode == 30321) {
			tip = aty.getString(R.string.can_not_upload_free_user_after_experience);
		} else if (intCode == 30322) {
			tip = aty.getString(R.string.can_not_upload_expired_vip_user);
		} else if (intCode == 30323) {
			tip = aty.getString(R.string.personal_group_is_due);
		}

		final String userGuid = WizAccountSettings.getUserId(aty);
		// Opens the user's database with a null kbGuid; if it reports a business group, an extra
		// sentence is appended, so an unmatched code plus a group gives only that sentence.
		WizDatabase db = WizDatabase.getDb(aty, userGuid, null);
		if (db.hasBizGroup()) {
			tip += aty.getString(R.string.can_not_upload_without_biz);
		}
		// The negative button opens a fixed page in the in-app web view, titled with
		// R.string.learn_upload; the positive button starts the VIP upgrade.
		showTwoBtnDialog(aty, R.string.app_name, tip, R.string.learn_upload
				, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebViewActivity.start(aty, R.string.learn_upload, "http://www.notes.example/upload-useful.html", false);
					}
				}, R.string.upgrade_to_vip,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//购买
						UpgradeVIPActivity.startForResult(aty);
					}
				});
	}


	public static void showChooseDefaultNoteFontSizeDialog(Activity aty, int titleRes, final OnClickListener listener) {

		// Parallel arrays: labels to display in one, stored point values at the same index in the
		// other.
		final String[] string = aty.getResources().getStringArray(R.array.default_note_font_size_string);
		final String[] pt = aty.getResources().getStringArray(R.array.default_note_font_size_pt_value);
		String editNoteFontPt = WizSystemSettings.getEditNoteFontSize(aty);
		// Looks up the saved value among the point values; if it is missing, indexOf gives -1 and
		// no item appears checked.
		int selIndex = Arrays.asList(pt).indexOf(editNoteFontPt);
		showSingleChoiceDialog(aty, titleRes, string, selIndex, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the point value at the chosen index, then calls listener, which must be
				// non-null, and dismisses.
				String fontSize =pt[which];
				WizSystemSettings.setEditNoteDefaultFontSize(aty, fontSize);
				listener.onClick(dialog, which);
				dialog.dismiss();
			}
		});
	}

	public static void showChooseEditNoteLineSpacingDialog(Activity aty, int titleId, final OnClickListener listener) {

		// The stored setting is an index into default_line_spacing, not the spacing value itself.
		int selectIndex = WizSystemSettings.getEditNoteLineSpacingIndex(aty);

		final int[] defaultLineSpacingValues = aty.getResources().getIntArray(R.array.default_line_spacing);
		String[] keys = new String[defaultLineSpacingValues.length];

		for (int i = 0; i < defaultLineSpacingValues.length; i++) {

			int value = defaultLineSpacingValues[i];
			// Each integer is divided by ten for display, e.g. 15 becomes 1.5f and the label
			// "1.5"; the entry at index 3 also gets the default-text suffix.
			float typedValue = Float.parseFloat(value + "");
			float vv = typedValue/10;
			String keyDesc = vv + "";
			if (3 == i) {
				keyDesc += ("(" + aty.getString(R.string.default_text) + ")");
			}
			keys[i] = keyDesc;
		}
		showSingleChoiceDialog(aty, titleId, keys, selectIndex, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the chosen index rather than the value, then notifies listener and
				// dismisses.
				WizSystemSettings.setEditNoteLineSpacing(aty, which);
				listener.onClick(dialog, which);
				dialog.dismiss();
			}
		});
	}

	public static void showUpgradeVipForThemeDialog(final Activity activity) {
		// Cancel only cancels, and Upgrade starts the VIP activity for a result.
		showTwoBtnDialog(activity, R.string.app_name, R.string.message_theme_upgrade, R.string.cancel,
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}, R.string.upgrade_to_vip, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UpgradeVIPActivity.startForResult(activity);
					}
				}
		);
	}

	public static void showAdDialog(final Activity activity, final WizObject.WizAd wizAd, final String token) {
		// Ads flagged as VIP get Upgrade as the positive button and More as the negative one;
		// other ads show only More, as the positive button.
		final boolean vipAd = wizAd.isVipAd();
		final OnClickListener moreListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Both listeners cancel the dialog before launching, so it is closed when the next
				// screen opens; the link is built from the ad with token.
				dialogInterface.cancel();
				WebViewActivity.start(activity, wizAd.adTitle, wizAd.getLink(token), false);
			}
		};

		OnClickListener upgradeListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
				//购买
				UpgradeVIPActivity.startForResult(activity);
			}
		};

		AlertDialog.Builder builer = createAlertDialog(activity).setTitle(wizAd.adTitle).setMessage(wizAd.adDescription);
		if(vipAd) {
			builer.setPositiveButton(R.string.upgrade_to_vip, upgradeListener)
					.setNegativeButton(R.string.dialog_more_description, moreListener);
		} else {
			builer.setPositiveButton(R.string.dialog_more_description, moreListener);
		}
		builer.create().show();
	}

	/**
	 * Callbacks for showNetworkException: networkNotAvailable runs after OK on the offline dialog,
	 * userError after OK on the credential dialog.
	 */
	public interface NetworkErrorAction {
		void networkNotAvailable();

		void userError();
	}

	/**
	 * Every public method here takes this sub-interface. It adds no methods, so a lambda still
	 * fits, but an object typed only as the platform interface must be wrapped.
	 */
	public interface OnClickListener extends DialogInterface.OnClickListener {
	}
}
