/*
 * Shows a message screen whose text is read from the object registry under "promptText", with the
 * OK button and back both closing it. Because the registry's get removes the entry, the text must
 * be set before each launch; if it is missing, the screen shows empty text.
 */
package com.velvono.xert.UI;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvono.xert.Utils.ObjectRegistry;
import com.velvono.xert.pro.R;

public class PromptActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prompt);

        String text = (String)ObjectRegistry.instance().get("promptText");

        if (text==null)
            text = "";

        ((TextView)findViewById(R.id.promptBody)).setText(text);

        UI.onClick(findViewById(R.id.promptOkButton),new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slide-in animation is applied on every resume, not only when the screen first opens.
        UI.doPushTransition(this);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Applies the slide-out animation right after finish so the screen leaves in the opposite
     * direction.
     */
    public final void close() {
        finish();
        UI.doPopTransition(this);
    }
}
