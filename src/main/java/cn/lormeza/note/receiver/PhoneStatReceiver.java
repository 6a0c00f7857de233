/*
 * Relays phone call events to one callback object, which is held in a static field shared by every
 * instance of this receiver. An outgoing-call broadcast is forwarded at once with the dialled
 * number. Any other broadcast registers the inner PhoneStateListener with the TelephonyManager,
 * and that listener maps the idle, off-hook and ringing call states onto the matching callback
 * methods. The callback can be replaced at any time through the setter, and while it is null every
 * event is dropped.
 */
package cn.lormeza.note.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 电话广播
 *
 */
public class PhoneStatReceiver extends BroadcastReceiver {
	/**
	 * Static, so constructing or calling the setter on any instance replaces the callback seen by
	 * all instances.
	 */
	private static WizPhoneStateListener mStateListener;

	public PhoneStatReceiver(WizPhoneStateListener stateListener) {
		setPhoneStateListener(stateListener);
	}

	/**
	 * Registered from onReceive for every broadcast that is not an outgoing call, so call-state
	 * changes arrive here later instead of through the broadcast itself.
	 */
	PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (mStateListener != null) {
					mStateListener.callStateIdle(incomingNumber);
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (mStateListener != null) {
					mStateListener.callStateOffHook(incomingNumber);
				}
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				if (mStateListener != null) {
					mStateListener.callStateRinging(incomingNumber);
				}
				break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only the new-outgoing-call action is handled here; every other action falls through to
		// the call-state registration below.
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// 如果是去电
			String phoneNumber = intent
					.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (mStateListener != null) {
				mStateListener.outGoingCall(phoneNumber);
			}

		} else {
			// 如果是来电
			TelephonyManager telMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Asks only for call-state events, so onCallStateChanged is the only listener method
			// that fires.
			telMgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

		}

	}

	public void setPhoneStateListener(WizPhoneStateListener stateListener) {
		mStateListener = stateListener;
	}

	public interface WizPhoneStateListener {

		public void outGoingCall(String phoneNumber);

		public void callStateIdle(String incomingNumber);

		public void callStateRinging(String incomingNumber);

		public void callStateOffHook(String incomingNumber);
	}

	/**
	 * Every callback is empty, so a subclass can override just the events it needs.
	 */
	public static class WizPhoneStateListener1 implements
			WizPhoneStateListener {

		@Override
		public void outGoingCall(String phoneNumber) {

		}

		@Override
		public void callStateIdle(String incomingNumber) {

		}

		@Override
		public void callStateRinging(String incomingNumber) {

		}

		@Override
		public void callStateOffHook(String incomingNumber) {

		}

	}
}
