/*
 * Runs a two-step email sign-in: the user enters an address to request an eight-digit code, then
 * types that code to sign in, with OAuth buttons offered beside the email step. Compose state
 * holds the email, the code, whether the code step is showing and the time a resend becomes
 * allowed. A LaunchedEffect keyed on that time turns it into a seconds countdown. requestCode and
 * submit check validity, the busy flag and the deadline before calling the model, and the model's
 * sendCode callback moves the screen to the code step.
 */
package app.lorsaza.calendar.core

import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Used both to truncate typed input and as the exact length that enables signing in.
 */
private const val SignInCodeLength = 8

@Composable
fun CalendarSignIn(
  model: CalendarModel,
  state: CalendarState,
  label: (String) -> String,
) {
  // The email, step and resend deadline use rememberSaveable and survive recreation; code and
  // resendSeconds use remember and start over, and the effect recomputes resendSeconds from the
  // saved deadline.
  var email by rememberSaveable { mutableStateOf("") }
  var code by remember { mutableStateOf("") }
  var codeSent by rememberSaveable { mutableStateOf(false) }
  var resendAt by rememberSaveable { mutableLongStateOf(0L) }
  var resendSeconds by remember { mutableIntStateOf(0) }
  val address = email.trim()
  val validEmail = Patterns.EMAIL_ADDRESS.matcher(address).matches()
  val context = LocalContext.current
  val focusManager = LocalFocusManager.current

  // Counts down the seconds until another code may be requested.
  LaunchedEffect(resendAt) {
    do {
      // Adding 999 before dividing rounds up, so 29,001 ms left shows 30 and 1 ms shows 1. A past
      // or zero deadline gives a negative value, clamped to 0, so the loop ends at once.
      val remaining = ((resendAt - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0)
      resendSeconds = remaining.toInt()
      // A new resendAt key cancels this loop and starts another, so each new deadline restarts the
      // countdown.
      if (resendSeconds > 0) delay(1000)
    } while (resendSeconds > 0)
  }

  fun requestCode() {
    // The deadline is checked again here because the keyboard's Go action and the resend button
    // both call this, not only the enabled button.
    if (validEmail && !state.busy && System.currentTimeMillis() >= resendAt) {
      focusManager.clearFocus()
      // The callback fills the field with any returned code (null becomes empty), then blocks
      // another request for 30,000 ms.
      model.sendCode(address) { verificationCode ->
        code = verificationCode.orEmpty()
        codeSent = true
        resendAt = System.currentTimeMillis() + 30_000
      }
    }
  }

  fun submit() {
    if (codeSent) {
      // Signing in needs exactly eight digits and a still-valid email, since the address is sent
      // along with the code.
      if (!state.busy && validEmail && code.length == SignInCodeLength) {
        focusManager.clearFocus()
        model.signIn(address, code)
      }
    } else {
      requestCode()
    }
  }

  Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.TopCenter) {
    Column(
      modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      CalendarWordmark(Modifier.size(width = 170.dp, height = 54.dp))
      Text("Lorsaza Calendar", color = CalendarDesign.muted, style = MaterialTheme.typography.labelLarge)
      Text(
        if (codeSent) calendarText("Check your inbox") else label("sign_in"),
        style = MaterialTheme.typography.headlineLarge,
      )
      Text(
        if (codeSent) calendarText("Enter the eight-digit code sent to {0}.", listOf(address)) else calendarText("Enter your email to open your family calendar."),
        color = CalendarDesign.muted,
      )

      if (codeSent) {
        CalendarTextField(
          value = code,
          onValueChange = { code = it.filter { c -> c in '0'..'9' }.take(SignInCodeLength) },
          label = label("code"),
          enabled = !state.busy,
          keyboardOptions = CalendarFieldKeyboard.number.copy(imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(onDone = { submit() }),
        )
      } else {
        CalendarTextField(
          value = email,
          onValueChange = { email = it },
          label = label("email"),
          enabled = !state.busy,
          keyboardOptions = CalendarFieldKeyboard.email.copy(imeAction = ImeAction.Go),
          keyboardActions = KeyboardActions(onGo = { submit() }),
        )
      }

      // These are the same conditions submit checks, so an enabled button always leads to a model
      // call, apart from the resend deadline in the email step.
      val primaryEnabled = !state.busy && validEmail && (!codeSent || code.length == SignInCodeLength)
      Button(onClick = { submit() }, modifier = Modifier.fillMaxWidth(), enabled = primaryEnabled) {
        Text(label(if (codeSent) "sign_in" else "send_code"))
      }
      if (codeSent) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clearing the deadline to 0 makes the countdown read 0, so a code can be requested at
        // once for a new address.
        TextButton(
          onClick = {
            code = ""
            codeSent = false
            resendAt = 0L
          },
          enabled = !state.busy,
        ) { Text(calendarText("Use another email")) }
          TextButton(onClick = { requestCode() }, enabled = !state.busy && resendSeconds == 0) {
            Text(if (resendSeconds > 0) calendarText("Resend in {0}s", listOf(resendSeconds)) else calendarText("Resend code"))
          }
      } else {
        // Skips to the code step without sending, so resendAt keeps its value and resend may be
        // enabled immediately.
        TextButton(
          onClick = {
            focusManager.clearFocus()
            codeSent = true
          },
          enabled = !state.busy && validEmail,
        ) { Text(calendarText("I have a code")) }

        // Only a flag that is exactly true shows a provider; null authOptions gives an empty list
        // and hides the section.
        val providers = listOf(
          "apple" to model.authOptions?.apple,
          "google" to model.authOptions?.google,
        ).filter { it.second == true }
        if (providers.isNotEmpty()) {
          HorizontalDivider()
          Text(calendarText("Or continue with"), color = CalendarDesign.muted, modifier = Modifier.align(Alignment.CenterHorizontally))
          providers.forEach { (provider, _) ->
            OutlinedButton(
              onClick = {
                model.startOAuth(provider) { url ->
                  context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
              },
              modifier = Modifier.fillMaxWidth(),
              enabled = !state.busy,
            ) {
              Text(calendarText("Continue with {0}", listOf(if (provider == "apple") "Apple" else "Google")))
            }
          }
        }
      }

      // Shown under both steps whenever the state holds an error.
      state.error?.let {
        Text(calendarErrorText(it), color = MaterialTheme.colorScheme.error)
      }
    }
  }
}
