/*
 * Drives OcrActivity and its CwBaseOcrFragment under Robolectric and checks what reaches the
 * caller's callbacks. In the test runtime the licence is refused, so each screen opens, reports
 * fail -701 and starts finishing. start waits for that, clears outcomes and returns the fragment.
 * Tests then call its callback methods directly with cards built by card. Every controller is kept
 * in screens so closeScreens can take it through its lifecycle after the test.
 */
package cn.lansatec.libproject.ocr;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.lansatec.BankCardData;
import cn.lansatec.IdCardData;
import cn.lansatec.libproject.Builder;
import cn.lansatec.libproject.LiveTestSupport;
import cn.lansatec.libproject.OcrActivity;
import cn.lansatec.libproject.R;
import cn.lansatec.libproject.callback.CardCaptureCallback;
import cn.lansatec.libproject.config.CwOcrConfig;
import cn.lansatec.libproject.view.OcrMaskView;
import cn.lansatec.sdk.entity.ocr.BankCardInfo;
import cn.lansatec.sdk.entity.ocr.CardInfo;
import cn.lansatec.sdk.entity.ocr.IdCardInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OcrScreenTest {
    /**
     * Strings from the capture, ID and bank callbacks, in arrival order.
     */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Passed to saveRecogImage. Saved images land here as CardCapture_0.jpg, IdCard.jpg and
     * BankCard.jpg.
     */
    private final File saveDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ocr");
    private CwOcrConfig config;
    private final List<ActivityController<OcrActivity>> screens = new ArrayList<>();

    @Before
    public void configure() {
        LiveTestSupport.allowCamera();
        config = new CwOcrConfig().licence("lic").saveRecogImage(saveDir.getPath())
                .cardCaptureCallback(new CardCaptureCallback() {
                    @Override
                    public void onCardCaptureCallback(CardInfo cardInfo, String imagePath) {
                        // Records whether JPEG bytes came with the card, and the saved image's
                        // path.
                        outcomes.add("captured " + (cardInfo.getJpgData().length > 0) + " " + imagePath);
                    }

                    @Override
                    public void onCaptureFail(int code) {
                        outcomes.add("fail " + code);
                    }

                    @Override
                    public void onCaptureCancel() {
                        outcomes.add("cancel");
                    }
                })
                .idCardOcrResultCallback((info, path) -> outcomes.add("id " + info.getData().name + " " + path))
                .bankOcrResultCallback((info, path) -> outcomes.add("bank " + info.getCardNumber() + " " + path));
    }

    /** Closes the screens, which stops their presenters' capture threads. */
    @After
    public void closeScreens() {
        for (ActivityController<OcrActivity> screen : screens) {
            // Pause, stop and destroy, in lifecycle order.
            screen.pause().stop().destroy();
        }
    }

    /** Starts the screen as a caller does and waits until the refused licence has closed it. */
    private CwBaseOcrFragment start(int cardType) throws Exception {
        Builder.startOcrActivity(RuntimeEnvironment.getApplication(), config.cardType(cardType));
        // The intent Builder started is taken back from the application and used to build the
        // activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OcrActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<OcrActivity> controller = Robolectric.buildActivity(OcrActivity.class, started).setup();
        screens.add(controller);
        OcrActivity activity = controller.get();
        // Waits for the licence failure, then clears outcomes so each test sees only its own
        // results.
        LiveTestSupport.idleUntil(() -> outcomes.contains("fail -701"));
        assertTrue(activity.isFinishing());
        outcomes.clear();
        return (CwBaseOcrFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static CardInfo card(int cardType) {
        // 24 bytes is 4 x 2 pixels at three bytes each. The saved capture decodes 4 pixels wide.
        return new CardInfo(cardType, 0, 0.9f, new byte[4 * 2 * 3], 4, 2, null, 0, 0);
    }

    @Test
    public void theRefusedLicenceClosesTheScreenWithItsCode() throws Exception {
        // Card types 1 and 3 each close with -701. Here the activity is built without the started
        // intent.
        for (int cardType : new int[]{1, 3}) {
            Builder.startOcrActivity(RuntimeEnvironment.getApplication(), config.cardType(cardType));
            ActivityController<OcrActivity> controller = Robolectric.buildActivity(OcrActivity.class).setup();
            screens.add(controller);
            OcrActivity activity = controller.get();
            LiveTestSupport.idleUntil(activity::isFinishing);
            assertEquals("fail -701", outcomes.remove(0));
        }
    }

    @Test
    public void anOnlineCaptureAnswersTheJpegAndTheSavedImage() throws Exception {
        // With online recognition on, onCardCapture saves the image and answers the capture
        // callback with its path.
        config.onlineRecog(true);
        CwBaseOcrFragment screen = start(0);

        assertTrue(screen.onCardCapture(card(0)));

        File saved = new File(saveDir, "CardCapture_0.jpg");
        assertEquals(Arrays.asList("captured true " + saved.getPath()), outcomes);
        // The saved JPEG keeps the card's 4-pixel width.
        assertEquals(4, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void idAndBankResultsAnswerTheirCallbacks() throws Exception {
        CwBaseOcrFragment screen = start(0);
        IdCardData id = new IdCardData();
        id.name = "张三";
        BankCardData bank = new BankCardData();
        bank.cardNumber = "6222020200112233445";

        // Both calls return true, and each callback gets its image path under saveDir.
        assertTrue(screen.onIdCardRecog(card(0), new IdCardInfo(id, 0)));
        assertTrue(screen.onBankCardRecog(card(2), new BankCardInfo(bank, 0, new byte[0])));

        assertEquals(Arrays.asList("id 张三 " + new File(saveDir, "IdCard.jpg").getPath(),
                "bank 6222020200112233445 " + new File(saveDir, "BankCard.jpg").getPath()), outcomes);
    }

    @Test
    public void anUnreadCardRestartsCaptureAfterASecond() throws Exception {
        CwBaseOcrFragment screen = start(2);
        CwOcrPresenter presenter = (CwOcrPresenter) screen.mPresenter;
        BankCardData unknown = new BankCardData();
        unknown.cardNumber = "unknown";
        // Set by hand; the test then waits for the fragment to clear it.
        presenter.recognized = true;

        // A bank result whose number is "unknown", and a null ID result, both return false and
        // fire no callback.
        assertTrue(!screen.onBankCardRecog(card(2), new BankCardInfo(unknown, 0, new byte[0])));
        assertTrue(!screen.onIdCardRecog(card(0), null));
        // The flag drops once the restart the fragment posted has run. Card type stays 2 and
        // outcomes stays empty.
        LiveTestSupport.idleUntil(() -> !presenter.recognized);

        assertTrue(!presenter.recognized);
        assertEquals(2, config.getCardType());
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void backAndTheBackButtonCancel() throws Exception {
        CwBaseOcrFragment screen = start(0);

        // The system back and the screen's back button each report one cancel.
        screen.getActivity().onBackPressed();
        screen.getView().findViewById(R.id.cw_ocr_back).performClick();

        assertEquals(Arrays.asList("cancel", "cancel"), outcomes);
    }

    @Test
    public void theChangeButtonFlipsTheMaskAndRestartsCapture() throws Exception {
        CwBaseOcrFragment idScreen = start(0);
        OcrMaskView idMask = idScreen.getView().findViewById(R.id.cw_ocr_maskview);
        // The ID mask starts in landscape. The change button turns it to portrait while card type
        // stays 0.
        assertTrue(idMask.isLand());
        idScreen.getView().findViewById(R.id.cw_ocr_change_card_type).performClick();
        assertTrue(!idMask.isLand());
        assertEquals(0, config.getCardType());

        CwBaseOcrFragment bankScreen = start(2);
        OcrMaskView bankMask = bankScreen.getView().findViewById(R.id.cw_ocr_maskview);
        // The bank mask's flag goes from 3 to 2. Card type stays 2 and the button stays visible.
        assertEquals(3, bankMask.getFlag());
        bankScreen.getView().findViewById(R.id.cw_ocr_change_card_type).performClick();
        assertEquals(2, bankMask.getFlag());
        assertEquals(2, config.getCardType());
        assertEquals(View.VISIBLE, bankScreen.getView().findViewById(R.id.cw_ocr_change_card_type).getVisibility());
    }
}
