/*
 * Shows the user-manual screen: it inflates the pdf_view layout, titles its toolbar with the
 * manual string and closes when the navigation button is pressed.
 */
package com.alvevel.device;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alvevel.bluetoothlock.R;
import com.alvevel.viewtools.BaseActivity;

public class PdfViewActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the toolbar lookup below searches it.
        setContentView(R.layout.pdf_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        toolbar.setTitle(getResources().getString(R.string.manual));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
