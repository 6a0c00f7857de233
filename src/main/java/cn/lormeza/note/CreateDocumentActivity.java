/*
 * Opens the editor on a brand-new note, then launches the tool picked for it: paint, camera, audio
 * recording or voice-to-text; every other type opens plain. The kind of note travels as the
 * create_type extra, and its CreateType also builds the default title. prepareZiwFile saves an
 * empty body through prepareNewZiw.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.TimeUtil;

public class CreateDocumentActivity extends CreateDocumentBaseActivity {
    public static void startCreateActivity(final Activity activity, final String kbGuid, final String tagGuid,
            final String location, final CreateType createType) {
        if (isCPUArchMatch(activity)) {

            Intent intent = new Intent(activity, CreateDocumentActivity.class);
            intent.putExtra("kb_guid", kbGuid);
            intent.putExtra("tag_guid", tagGuid);
            intent.putExtra("location", location);
            intent.putExtra("create_type", createType);
            // SINGLE_TOP keeps a repeat launch from stacking another instance when this screen is
            // already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, ACTIVITY_ID);
        }
    }

    @Override
    protected WizObject.WizDocument getDocument() {
        return createDocument();
    }

    @Override
    protected void handleSundries() {
        CreateDocumentActivity.CreateType createType = getCreateType();

        switch (createType) {
            case Paint:
                // Paint notes change the document type before the SVG editor opens with no
                // drawing.
                mDocument.type = "svgpainter";
                openSvgEditor(null);
                break;
            case Camera:
                openCameraWithCheckPermission(EditDocumentBaseActivity.UseImgType.Insert);
                break;
            case Audio:
                startRecordWithCheckPermission();
                break;
            case VoiceToText:
                openVoice2TextWithCheckPermission();
                break;
            default:
                break;
        }
    }

    @Override
    protected void prepareZiwFile() throws Exception {
        prepareNewZiw();
    }

    /**
     * The base class compares a note's title with getTitle's result to decide whether to derive a
     * title from the text.
     */
    public static enum CreateType {
        Text, Camera, Photo, Paint, Audio, VoiceToText, Markdown, Share;

        /**
         * Titles start from the current date and time. Camera, Photo, Audio and Paint give the
         * date, a space and their string. Share joins the date and its string with no space.
         * VoiceToText and the other types carry no date, and Markdown adds ".md".
         */
        public String getTitle(Context context) {
            String date = TimeUtil.getCurrentDateTimeByAndroidSetting(context);
            switch (this) {
                case Camera:
                    return date + " " + context.getString(R.string.new_photo);
                case VoiceToText:
                    return context.getString(R.string.new_note);
                case Audio:
                    return date + " " + context.getString(R.string.new_audio);
                case Photo:
                    return date + " " + context.getString(R.string.new_photo);
                case Paint:
                    return date + " " + context.getString(R.string.new_finger_paint);
                case Markdown:
                    return context.getString(R.string.new_note) + ".md";
                case Share:
                    return date + context.getString(R.string.new_share_note);
                default:
                    return context.getString(R.string.new_note);
            }
        }
    }

}
