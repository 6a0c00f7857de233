/*
 * Holds the push-receive permission name as a constant for code that needs it as a string.
 */
package cn.lormeza.note;

public final class Manifest {
	public static final class permission {
		public static final String MIPUSH_RECEIVE = "cn.lormeza.note.permission.MIPUSH_RECEIVE";
	}
}
