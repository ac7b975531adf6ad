/*
 * Shows the app's user-facing prompts. Each static method builds one dialog or toast from string
 * resources, shows it at once, and keeps no state between calls. Most methods use
 * CustomPopupDialog: it gets a title, a message and an array of button labels, then a parallel
 * array of click listeners matched by label text, passed to assignOnClick before show. The simpler
 * notices and the remove-member confirmation use the platform AlertDialog.Builder instead. Some
 * buttons do more than close the popup: they go back, finish the activity, open a saved image or
 * start an AsyncRemoveMember task.
 */
package com.renlefen.wesnap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.RemoveUserForm;
import com.renlefen.wesnap.asynctask.AsyncRemoveMember;

import java.io.File;

public class Prompter {

    /**
     * Single-OK error popup. Pressing OK sends the activity through onBackPressed and then
     * dismisses the popup.
     */
    public static void promptUnableToLoadProfile(final Activity activity){

        String[] actions = new String[]{
                activity.getString(R.string.ok)
        };

        final CustomPopupDialog dialog = new CustomPopupDialog(activity,
                activity.getString(R.string.oops),
                activity.getString(R.string.unable_to_load_profile),
                actions);

        // The listener array is parallel to actions, so index i handles the button labelled
        // actions[i]. Labels are matched to resource text case-insensitively, and a label matching
        // no branch would leave its slot null. Here the only label is OK, so slot 0 is always
        // filled.
        View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
        for (int i = 0; i< actions.length;i++) {

            if(actions[i].equalsIgnoreCase(activity.getString(R.string.ok))){
                actionListener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back navigation is requested before dismiss, so the popup closes only
                        // after the activity has been asked to go back.
                        activity.onBackPressed();
                        dialog.dismiss();
                    }
                };
            }
        }

        // Listeners are handed over in the same order as the labels given to the constructor, then
        // the popup is shown.
        dialog.assignOnClick(actionListener);
        dialog.show();
    }

    /**
     * Offers to open the image just saved at filePath. Yes launches a viewer for it, and No only
     * closes the popup.
     */
    public static void promptImageSaved(final Activity activity, final String filePath){

        String[] actions = new String[]{
                activity.getString(R.string.yes),
                activity.getString(R.string.no)
        };

        final CustomPopupDialog dialog = new CustomPopupDialog(activity,
                activity.getString(R.string.success),
                activity.getString(R.string.image_saved),
                actions);

        View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
        for (int i = 0; i< actions.length;i++) {

            // Only the Yes label gets the viewer listener. Every other label, here just No, falls
            // to the else branch and gets a plain dismiss.
            if(actions[i].equalsIgnoreCase(activity.getString(R.string.yes))){
                actionListener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file = new File(filePath);
                        // The file is checked again at click time. If it no longer exists, the
                        // click does nothing and the popup stays open, because dismiss sits inside
                        // this branch.
                        if (file.exists()) {
                            Uri myUri = Uri.fromFile(file);
                            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                            // A file URI with the wildcard image MIME type lets any image viewer
                            // take the intent. startActivity throws ActivityNotFoundException if
                            // no app can handle it.
                            myIntent.setDataAndType(myUri, "image/*");
                            activity.startActivity(myIntent);
                            dialog.dismiss();
                        }
                    }
                };
            }else{
                actionListener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
            }

        }
        dialog.assignOnClick(actionListener);
        dialog.show();


    }

    /**
     * Confirmation before removing a member. The "#name" and "#groupname" markers in the resource
     * text are swapped for the given names.
     */
    public static void promptConfirmRemoveMember(final Context context,final RemoveUserForm form, String name,String groupname){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.warning));
        // replace inserts the names literally, so a '$' or '\' in the member or group name is
        // shown as is. "#name" is replaced first, and it is also a
        // prefix of "#groupname", so "#groupname" must not reach that first call unchanged or its
        // "#name" part is consumed.
        String message = context.getString(R.string.remove_name_from_group).replace("#name",name).replace("#groupname",groupname);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Only Yes starts the removal. A new AsyncRemoveMember is made for each
                // confirmation with the given form and a false flag, and execute gets an
                // empty-string argument.
                new AsyncRemoveMember(context,form,false).execute("");

            }
        });
        // A null listener makes No just close the dialog without removing anyone.
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.show();
    }

    /**
     * Thank-you notice after a report. Its OK button has no listener, so it only closes, and the
     * caller's screen stays as it was.
     */
    public static void promptReportSent(final Context context){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.thanks));
        alertDialog.setMessage(context.getString(R.string.report_submitted));
        alertDialog.setNeutralButton(context.getString(R.string.ok),null);
        alertDialog.show();
    }

    public static void promptFeedbackSent(final Activity activity){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        // setTitle and setMessage take resource ids directly here. The builder resolves them to
        // the same text that getString gives elsewhere.
        alertDialog.setTitle(R.string.thanks);
        alertDialog.setMessage(R.string.report_submitted);
        // Only this OK button finishes the activity. Leaving the dialog by back press or an
        // outside touch keeps the activity open, since no cancel or dismiss listener is set.
        alertDialog.setNeutralButton(activity.getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        alertDialog.show();
    }

    public static void promptUnableProcess(final Context context){

        String[] actions = new String[]{
                context.getString(R.string.ok)
        };

        // The cast requires context to be an Activity. Any other Context, such as the application
        // context, throws ClassCastException here. Every method below that casts context has the
        // same rule.
        final CustomPopupDialog dialog = new CustomPopupDialog((Activity)context,
                context.getString(R.string.error),
                context.getString(R.string.unable_to_process_request),
                actions);

        View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
        for (int i = 0; i< actions.length;i++) {

            if(actions[i].equalsIgnoreCase(context.getString(R.string.ok))){
                actionListener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
            }
        }

        dialog.assignOnClick(actionListener);
        dialog.show();
    }

    /**
     * Uses a short toast instead of a dialog, so it needs no Activity and no button.
     */
    public static void promptNoResultsFound(final Context context){
        Toast.makeText(context,context.getString(R.string.no_results),Toast.LENGTH_SHORT).show();
    }

    /**
     * Popup for a failed group load. Every way out of it ends the activity.
     */
    public static void requestGroupDetailsFailed(final Activity context){
        String[] actions = new String[]{
                context.getString(R.string.ok)
        };

        final CustomPopupDialog dialog = new CustomPopupDialog(context,
                context.getString(R.string.error),
                context.getString(R.string.fail_to_load_group),
                actions);
        View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
        for (int i = 0; i< actions.length;i++) {
            if(actions[i].equalsIgnoreCase(context.getString(R.string.ok))){
                actionListener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Finish runs right after dismiss. The dismiss listener below also calls
                        // finish, so on this path finish is reached twice.
                        context.finish();
                    }
                };
            }
        }
        // The dismiss listener covers the other ways the popup can close, so the screen never
        // stays open without its group details.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                context.finish();
            }
        });

        dialog.assignOnClick(actionListener);
        dialog.show();
    }

    /**
     * Connection error notice whose OK button only closes it.
     */
    public static void requestInternet(final Context context){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.error));
        alertDialog.setMessage(context.getString(R.string.make_sure_connection_up));
        alertDialog.setNeutralButton(context.getString(R.string.ok),null);
        alertDialog.show();
    }

    /**
     * Shown when a required member choice is missing. OK only dismisses the popup.
     */
    public static void requestMemberSelection(final Context context){
        String[] actions = new String[]{
                context.getString(R.string.ok)
        };

        final CustomPopupDialog dialog = new CustomPopupDialog((Activity)context,
                context.getString(R.string.error),
                context.getString(R.string.please_pick_member),
                actions);

        View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
        for (int i = 0; i< actions.length;i++) {
            if(actions[i].equalsIgnoreCase(context.getString(R.string.ok))){
                actionListener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
            }
        }

        dialog.assignOnClick(actionListener);
        dialog.show();

    }

    public static void warnFavouriteUpLimit(final Context context){

        String[] actions = new String[]{
                context.getString(R.string.ok)
        };

       // String.format puts 5 into the limit message's placeholder. If the resource had no
       // placeholder, the extra argument would be ignored and the text shown unchanged. A
       // placeholder of a non-integer type such as %f would throw
       // IllegalFormatConversionException.
       final CustomPopupDialog dialog = new CustomPopupDialog((Activity)context,
                context.getString(R.string.oops),
                String.format(context.getString(R.string.exceeded_favourite_limit),5),
               actions);

        View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
        for (int i = 0; i< actions.length;i++) {
            if(actions[i].equalsIgnoreCase(context.getString(R.string.ok))){
                actionListener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
            }
        }

        dialog.assignOnClick(actionListener);
        dialog.show();

    }

    /**
     * Shown when the user tries to drop below one favourite group. OK only closes it.
     */
    public static void warnFavouriteDownLimit(final Context context){

        String[] actions = new String[]{
                context.getString(R.string.ok)
        };

        final CustomPopupDialog dialog = new CustomPopupDialog((Activity)context,
                context.getString(R.string.oops),
                context.getString(R.string.must_fav_at_least_one_group),
                actions);

        View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
        for (int i = 0; i< actions.length;i++) {
            if(actions[i].equalsIgnoreCase(context.getString(R.string.ok))){
                actionListener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
            }
        }

        dialog.assignOnClick(actionListener);
        dialog.show();

    }


    /**
     * The three feedback checks below differ only in their message: both message and type empty,
     * message empty, or type empty. Each OK only closes the popup and leaves the calling screen as
     * it was.
     */
    public static void requestFeedbackMssgNType(final Context context){
            String[] actions = new String[]{
                    context.getString(R.string.ok)
            };

            final CustomPopupDialog dialog = new CustomPopupDialog((Activity)context,
                    context.getString(R.string.error),
                    context.getString(R.string.mssg_type_empty),
                    actions);
            View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
            for (int i = 0; i< actions.length;i++) {
                if(actions[i].equalsIgnoreCase(context.getString(R.string.ok))){
                    actionListener[i] = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    };
                }
            }
            dialog.assignOnClick(actionListener);
            dialog.show();
    }

    /**
     * Message-empty variant of the feedback check, with the same single OK that only dismisses.
     */
    public static void requestFeedbackMssg(final Context context){
                String[] actions = new String[]{
                    context.getString(R.string.ok)
            };

            final CustomPopupDialog dialog = new CustomPopupDialog((Activity)context,
                    context.getString(R.string.error),
                    context.getString(R.string.mssg_empty),
                    actions);
            View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
            for (int i = 0; i< actions.length;i++) {
                if(actions[i].equalsIgnoreCase(context.getString(R.string.ok))){
                    actionListener[i] = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    };
                }
            }
            dialog.assignOnClick(actionListener);
            dialog.show();
    }

    /**
     * Type-empty variant of the feedback check. Like the two before it, it casts context to
     * Activity.
     */
    public static void requestFeedbackType(final Context context){

                String[] actions = new String[]{
                    context.getString(R.string.ok)
            };
            final CustomPopupDialog dialog = new CustomPopupDialog((Activity)context,
                    context.getString(R.string.error),
                    context.getString(R.string.type_empty),
                    actions);
            View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
            for (int i = 0; i< actions.length;i++) {
                if(actions[i].equalsIgnoreCase(context.getString(R.string.ok))){
                    actionListener[i] = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    };
                }
            }
            dialog.assignOnClick(actionListener);
            dialog.show();
    }



}
