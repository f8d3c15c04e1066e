/*
 * Keeps two text fields and, on Send, opens the phone's mail app with a mailto intent carrying
 * them. The screen closes only after a mail app has accepted the intent. If no app handles mailto,
 * a toast is shown and the form stays open with the typed text.
 */
package tw.com.synerix.eyeskyview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.Tools;

/**
 * Support mail form. Send hands the subject and message to the phone's mail app, addressed to the
 * support address.
 */
public class SendmailActivity extends Activity {
    /**
     * Bound in onCreate and read only when Send runs, so the mail carries whatever is typed at the
     * moment of the tap.
     */
    private EditText edtSubject = null;
    private EditText edtMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_sendmail);

            ((TextView) findViewById(R.id.txtMailTo)).setText(getString(R.string.support_mail_address));
            edtSubject = (EditText) findViewById(R.id.edtMailSubject);
            edtMessage = (EditText) findViewById(R.id.edtMailMessage);
            ((Button) findViewById(R.id.btnMailSend)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Send();
                }
            });
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass()); }
    }

    private void Send() {
        try {
            // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the address travels
            // in the URI, while subject and body go in extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_mail_address)));
            intent.putExtra(Intent.EXTRA_SUBJECT, edtSubject.getText().toString());
            intent.putExtra(Intent.EXTRA_TEXT, edtMessage.getText().toString());
            // When no app handles mailto this throws ActivityNotFoundException, which skips finish
            // so the form and its text remain for another try.
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getText(R.string.support_mail_no_app).toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass()); }
    }
}
