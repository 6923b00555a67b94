// Stand-in for br.com.sapereaude.maskedEditText.MaskedEditText (the MaskedEditText library is not
// served by Maven Central). The app only uses it as an EditText, so it is a plain one.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Mask attributes in attrs are ignored, while the library's view formats typed text by its mask.
 */
public class MaskedEditText extends AppCompatEditText {
    public MaskedEditText(Context context) {
        super(context);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
