/*
 * Shows an account chooser dialog instead of Android's Credential Manager sheet; a pick yields a
 * Google ID token credential.
 */
package com.zalralia.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;

/**
 * Stand-in for the phone's Google sign-in (Credential Manager), which can't be had here: a chooser of
 * the device's Google accounts. A pick gives an ID token credential with an unsigned token; dismissing
 * it is the user's cancel; no account is the no-credential error.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class PhoneGoogleSignIn {
  /**
   * The cancellation signal is ignored here, unlike Credential Manager, which stops the request
   * when it is cancelled.
   */
  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    CredentialOption option = request.getCredentialOptions().stream()
      .filter(o -> GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(o.getType())).findFirst().orElse(null);
    if (option == null || accounts.length == 0) {
      executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account")));
      return;
    }
    String serverClientId = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
    String[] names = Arrays.stream(accounts).map(account -> account.name).toArray(String[]::new);
    context.getMainExecutor().execute(() -> new AlertDialog.Builder(context)
      .setTitle("Choose an account")
      .setItems(names, (dialog, which) -> {
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
          .setId(names[which]).setIdToken(idToken(serverClientId, names[which])).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(credential.getType(), credential.getData()))));
      })
      .setOnCancelListener(dialog -> executor.execute(() ->
        callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Sign-in cancelled"))))
      .show());
  }

  /** An unsigned JWT whose audience is the server client id and whose subject is the account. */
  private static String idToken(String serverClientId, String account) {
    String claims = new JSObject().put("aud", serverClientId).put("sub", account).put("email", account).toString();
    // The token is unsigned (alg none) and has no issuer or expiry, unlike Google's signed ID
    // tokens.
    return base64("{\"alg\":\"none\"}") + "." + base64(claims) + ".";
  }

  private static String base64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
