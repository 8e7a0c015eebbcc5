/*
 * Tests the GoogleSignIn plugin against the PhoneGoogleSignIn account chooser, or against
 * OtherAnswer, which returns whatever the test stores. Each case launches the app, adds accounts
 * to the shadow AccountManager, sends signIn through the bridge and reads the error code or the
 * data of the answer.
 */
package com.zalralia.app;

import static com.zalralia.app.AppStart.answer;
import static com.zalralia.app.AppStart.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {
  /**
   * Its id ends in .apps.googleusercontent.com; errorPaths shows that a missing id or another
   * domain gives INVALID_CLIENT.
   */
  private static final String CLIENT = "{\"serverClientId\":\"1234-abc.apps.googleusercontent.com\"}";

  private static MainActivity launchWithAccount(String name) {
    MainActivity activity = AppStart.launch(null).get();
    shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
    return activity;
  }

  private static String code(MainActivity activity) throws Exception {
    return answer(activity).getJSONObject("error").getString("code");
  }

  private static String signIn(MainActivity activity, String options) throws Exception {
    call(activity, "GoogleSignIn", "signIn", options);
    return code(activity);
  }

  @Test
  public void signInWithAPickedAccount() throws Exception {
    MainActivity activity = launchWithAccount("ana@example.com");
    shadowOf(AccountManager.get(activity)).addAccount(new Account("ben@example.com", "com.google"));
    call(activity, "GoogleSignIn", "signIn", CLIENT);
    // The test expects item 1 to be the second account added, ben.
    shadowOf(getLatestAlertDialog()).clickOnItem(1);
    JSONObject data = answer(activity).getJSONObject("data");
    assertEquals("ben@example.com", data.getString("email"));
    // eyJ is how Base64url text of a JSON object starting with {" begins, as the chooser stub's
    // token header does.
    assertTrue(data.getString("idToken").startsWith("eyJ"));
  }

  @Test
  public void errorPaths() throws Exception {
    MainActivity activity = launchWithAccount("ana@example.com");
    assertEquals("INVALID_CLIENT", signIn(activity, "{}"));
    assertEquals("INVALID_CLIENT", signIn(activity, "{\"serverClientId\":\"1234-abc.apps.example.com\"}"));
    // Neither invalid client id opens a chooser; the plugin refuses them before asking for a
    // credential.
    assertNull(getLatestAlertDialog());
    call(activity, "GoogleSignIn", "signIn", CLIENT);
    // Cancelling fires the chooser stub's cancel listener, which sends TYPE_USER_CANCELED; the
    // test expects CANCELED.
    getLatestAlertDialog().cancel();
    assertEquals("CANCELED", code(activity));
    shadowOf(AccountManager.get(activity)).removeAllAccounts();
    // With no accounts the stub answers TYPE_NO_CREDENTIAL, which the test expects as NO_ACCOUNT.
    assertEquals("NO_ACCOUNT", signIn(activity, CLIENT));
  }

  /** A phone whose sign-in answers whatever the test gives it. */
  @Implements(value = CredentialManager.class, minSdk = 34)
  public static class OtherAnswer {
    /**
     * A GetCredentialException goes to onError and a GetCredentialResponse to onResult; any other
     * value fails the cast.
     */
    static Object answer;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
        OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
      if (answer instanceof GetCredentialException) callback.onError((GetCredentialException) answer);
      else callback.onResult((GetCredentialResponse) answer);
    }
  }

  @Test
  @Config(shadows = OtherAnswer.class)
  public void anythingElseFails() throws Exception {
    MainActivity activity = AppStart.launch(null).get();
    // An interrupted error is neither a cancel nor a missing credential, and it is expected to map
    // to FAILED.
    OtherAnswer.answer = new GetCredentialException(GetCredentialException.TYPE_INTERRUPTED, "interrupted");
    assertEquals("FAILED", signIn(activity, CLIENT));
    // A credential whose type is not a Google ID token is also expected to give FAILED.
    OtherAnswer.answer = new GetCredentialResponse(new Credential("com.example.OTHER", new Bundle()));
    assertEquals("FAILED", signIn(activity, CLIENT));
  }
}
