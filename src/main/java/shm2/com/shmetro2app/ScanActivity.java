package shm2.com.shmetro2app;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The capture screen that showScaner asks IntentIntegrator for.
 */
public class ScanActivity extends CaptureActivity {
}
