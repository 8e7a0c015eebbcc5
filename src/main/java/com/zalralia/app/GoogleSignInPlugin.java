/*
 * Bridges a JavaScript sign-in call to Android Credential Manager and returns a Google ID token.
 * signIn checks the serverClientId argument, builds a Sign in with Google request for it, and
 * starts an asynchronous credential request tied to the current activity. The callback settles the
 * call once: onResult resolves with idToken and email, and onError rejects with CANCELED,
 * NO_ACCOUNT or FAILED depending on the exception type.
 */
package com.zalralia.app;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "GoogleSignIn")
public class GoogleSignInPlugin extends Plugin {
  @PluginMethod
  public void signIn(PluginCall call) {
    String serverClientId = call.getString("serverClientId");
    // A null id, or one without this suffix, is rejected with INVALID_CLIENT before Credential
    // Manager is contacted. "123-abc.apps.googleusercontent.com" passes, and "123-abc" fails.
    if (serverClientId == null || !serverClientId.endsWith(".apps.googleusercontent.com")) {
      call.reject("Google 登录配置无效。", "INVALID_CLIENT");
      return;
    }
    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(serverClientId).build();
    GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
    CredentialManager manager = CredentialManager.create(getContext());
    // Callbacks are delivered through the main-thread executor. The request is bound to
    // getActivity(), which hosts any account picker.
    manager.getCredentialAsync(getActivity(), request, new CancellationSignal(), ContextCompat.getMainExecutor(getContext()), new CredentialManagerCallback<>() {
      @Override public void onResult(GetCredentialResponse response) {
        Credential credential = response.getCredential();
        // Only a CustomCredential whose type is the Google ID token type is parsed. Any other
        // credential type is rejected with FAILED.
        if (credential instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
          try {
            // createFrom parses the credential's data bundle. If it throws, the catch below
            // rejects with the same FAILED code.
            GoogleIdTokenCredential token = GoogleIdTokenCredential.createFrom(credential.getData());
            JSObject result = new JSObject();
            result.put("idToken", token.getIdToken());
            // The credential's id is what reaches JavaScript under the "email" key.
            result.put("email", token.getId());
            call.resolve(result);
          } catch (Exception error) {
            call.reject("无法读取 Google 登录结果，请重试。", "FAILED");
          }
        } else {
          call.reject("无法读取 Google 登录结果，请重试。", "FAILED");
        }
      }
      @Override public void onError(GetCredentialException error) {
        if (error instanceof GetCredentialCancellationException) {
          call.reject("已取消 Google 登录。", "CANCELED");
        } else if (error instanceof NoCredentialException) {
          call.reject("这台手机上没有可用的 Google 账号。", "NO_ACCOUNT");
        } else {
          call.reject("暂时无法使用 Google 登录，请稍后重试。", "FAILED");
        }
      }
    });
  }
}
