/*
 * Logs the user out after a confirmation dialog. On accept it clears cached content, web state,
 * the metadata database and the stored ticket. It then starts unregistering the device from the
 * push backend and deletes the push registration id, notifications and local directories. Finally
 * it returns to the home screen and opens the login screen with the old user name. The
 * unregistration call reports to a callback that counts its responses and either reissues the call
 * at once or hands it to NetworkStateReceiver to run later.
 */
package com.zalvovo.app.persistance.model.actions;

import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.broadcast.NetworkStateReceiver;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.push.Gcm;
import com.zalvovo.app.push.GcmIntentService;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.utils.Intent;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

public class LogoutAction extends AbstractAction {
    /**
     * Constructor.
     */
    public LogoutAction(XmlElement pXml) {
        super(pXml);
    }

    @Override
	public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
        boolean status = false;

        if (pFragment != null) {
            final MasterFragmentActivity activity = pFragment.activity;

            pFragment.showDialog (
					new DialogFragment.Builder(DialogFragment.Type.ALERT)
							.setTitle (R.string.msg_information)
							.setMessage (R.string.msg_logoutConfirmation)
							.setListener(new DialogFragment.DialogListenerImpl() {
								@Override
								public void onAccept() {
									// clear container
									ContentProvider.clearContent();
									WebUtil.uninit();
									StaticMetadataDB.reset(activity);

									// The ticket is read before resetAlfTicket and captured by the
									// callback, so the first unregistration call and every retry
									// send this same value.
									final String alfTicket = AccountUtil.getExpirationCheckedAlfTicket(activity);
									AccountUtil.resetAlfTicket();

									WebUtil.CallWebServiceInterface lWebServiceInterface = new WebUtil.CallWebServiceInterface() {
										// Counts responses across retries. Each retry passes this
										// same callback object, so the counter keeps growing
										// instead of starting again.
										private int attemptCount = 0;
										private final int MAX_NUMBER_OF_ATTEMPT = 3;

										@Override
										public void onResponse(Result pResult) {
											// Trace with MAX_NUMBER_OF_ATTEMPT of 3: a first
											// non-null failure gives count 1 and a retry, and a
											// second gives count 2 and another retry. A third
											// gives count 3, and the call is only handed to
											// NetworkStateReceiver. A null result shows an error
											// dialog and is not retried.
											attemptCount += 1;
											if (pResult != null && pResult.result instanceof Boolean && (Boolean) pResult.result) {
												CustomLog.i(TAG, "Successful unregistered from zalvovo backend server.");
											} else if (attemptCount < MAX_NUMBER_OF_ATTEMPT) {
												if (pResult == null) {
													String errorMsg = "Error sending unregistration id to backend." +
															" Device might not be registered.";
													pFragment.showDialog (
															new DialogFragment.Builder (DialogFragment.Type.ALERT)
																	.setTitle (R.string.msg_error)
																	.setMessage (errorMsg));

													CustomLog.e(TAG, errorMsg);
												} else {
													String errorMsg = "Error sending unregistration id to zalvovo backend server.";
													activity.makeToastDebug(errorMsg, Toast.LENGTH_LONG);
													CustomLog.e(TAG, errorMsg);

													WebUtil.CallWebService callWebService = Gcm.sendUnregistrationIdToBackend(
															activity, this, alfTicket);

													// Without a connection the retry is parked in
													// NetworkStateReceiver instead of being executed
													// now.
													if (WebUtil.checkInternetConnectivity(activity)) {
														callWebService.execute();
													} else {
														NetworkStateReceiver.setCallWebService(callWebService);
													}
												}
											} else {
												NetworkStateReceiver.setCallWebService(Gcm.sendUnregistrationIdToBackend(
														activity, this, alfTicket));
											}
										}
									};

									WebUtil.CallWebService lWebService = Gcm.sendUnregistrationIdToBackend(
											activity, lWebServiceInterface, alfTicket);

									// The initial call is executed whenever one was built, without
									// checking connectivity first.
									if (lWebService != null) {
										lWebService.execute();
									}

									GcmIntentService.clearAllNotificationIdAndMessage(activity);
									// delete reg id
									Gcm.deleteRegistrationId(activity);

									// delete directories
									SystemInfo.deleteAllDirectories(activity);

                                    CustomLog.e(TAG, "Implement 'cancelAllNotificationIds'");

									// return to home screen
									activity.returnToHomeScreen();
									activity.cleanUp();

									// start login activity with logout intent
									activity.startActivity (
											Intent.newIntent(activity, LoginActivity.class)
													.putExtra("loginFlag", false)
													.putExtra("oldUserName", AccountUtil.getCredential(AccountUtil.Credential.USERNAME))
									);
								}

								@Override
								public void onCancelOrDismiss() {

								}
							})
			);

            // True means only that the confirmation dialog was shown; the logout runs later in
            // onAccept, and cancelling leaves everything as it was.
            status = true;
        }

        return status;
    }

    @Override
    public boolean isValid(MasterFragment pFragment, AbstractFrame pFrameChild) {
		// Offered only when login properties exist and lack either a username or a password.
		return App.getInstance().getAppProperties().login != null &&
				(!App.getInstance().getAppProperties().login.hasUsername() ||
				!App.getInstance().getAppProperties().login.hasPassword());
    }
}
