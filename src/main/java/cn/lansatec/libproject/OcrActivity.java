package cn.lansatec.libproject;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.lansatec.libproject.ocr.CwOcrPresenter;
import cn.lansatec.libproject.ocr.cw.CwOcrFragment;

/**
 * The card OCR screen: hosts CwOcrFragment with its presenter, and hands it the back key.
 */
public class OcrActivity extends FragmentActivity {
    private CwOcrFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new CwOcrFragment();
        new CwOcrPresenter(this, Builder.getCwOcrConfig(), fragment);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        fragment.onBackPressed();
    }
}
