package com.zalreren.cashure;

import com.zalreren.cashure.licence.LicenceDialog;
import com.zalreren.cashure.ui.MainFrame;
import com.zalreren.cashure.ui.SplashScreen;
import javax.swing.ToolTipManager;

/**
 * Main class of the Cashure application.
 */
public class Cashure
{
  /**
   * The first method run when the application is launched.
   */
  public static void main(String[] args)
  {
    AppBootstrap.init();

    SplashScreen.show();

    com.zalreren.cashure.ui.ThemeManager.init();

    // On a failed licence check the splash screen is hidden first, then the application exits with
    // status 0.
    if (!LicenceDialog.checkLicence())
    {
      SplashScreen.hide();
      System.exit(0);
    }

    // Tooltips stay up for 10 seconds. The value is in milliseconds.
    ToolTipManager.sharedInstance().setDismissDelay(10_000);

    MainFrame.launchApp();
    MainFrame.showMainFrame();
  }
}
