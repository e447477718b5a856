/*
 * Abstract screen base with a title, a text, five images and two buttons. `initialization`
 * inflates the layout, finds the views, asks the subclass to fill them through `initTextsData` and
 * then wires the buttons. The visit button calls the abstract `onPrimaryButtonClick`, and the
 * cancel button calls `onCancelButtonClick`, which closes the screen unless overridden.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponderlib.R;

public abstract class Links extends BaseActivity {

    protected TextView textTitle;
    protected TextView textData;
    
    protected ImageView[] imgs;
    
    protected Button btnVisit;
    protected Button btnCancel;
    
    
    @Override
    protected boolean initialization(Bundle savedInstanceState) {
        setContentView(R.layout.links);
        
        // Five slots match `img_1` to `img_5`, held at indexes 0 to 4.
        imgs = new ImageView[5];
        
        textTitle = (TextView) findViewById(R.id.links_title);
        textData = (TextView) findViewById(R.id.links_text);
        imgs[0] = (ImageView) findViewById(R.id.img_1);
        imgs[1] = (ImageView) findViewById(R.id.img_2);
        imgs[2] = (ImageView) findViewById(R.id.img_3);
        imgs[3] = (ImageView) findViewById(R.id.img_4);
        imgs[4] = (ImageView) findViewById(R.id.img_5);

        btnVisit = (Button) findViewById(R.id.btn_visit_web);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        // Called only after every view is found, so subclasses can fill them here.
        initTextsData();
        
        initListeners();
        
        return true;
    }
    
    protected abstract void initTextsData();

    protected void initListeners() {
        
        btnVisit.setOnClickListener(new View.OnClickListener() {

            
            @Override
            public void onClick(View v) {
                onPrimaryButtonClick();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            
            @Override
            public void onClick(View v) {
                onCancelButtonClick();
            }
        });
    }
    

    protected abstract void onPrimaryButtonClick();
    
    
    /**
     * The default closes the screen; subclasses may override it.
     */
    protected void onCancelButtonClick() {
        finish();
    }
    
    
}
