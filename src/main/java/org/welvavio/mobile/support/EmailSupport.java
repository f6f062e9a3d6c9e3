/*
 * Asks the user to confirm, then sends a subscription info email through AppService on a
 * background thread and reports the outcome in an alert.
 */
package org.welvavio.mobile.support;

import org.apache.commons.lang.StringUtils;
import org.welvavio.mobile.service.AppService;

public class EmailSupport {

  private final ActivitySupport support;
  private final AppService appService;

  public EmailSupport(AppService appService, ActivitySupport support) {
    this.support = support;
    this.appService = appService;
  }

  /**
   * title is passed as the confirm dialog's message, and there is no cancel handler. A productType
   * of exactly "3D" selects the 3D email; any other value, including null, selects the general
   * one. The result's success flag picks the alert text, and a thrown error shows its own message.
   */
  public void sendSubscriptionInfoEmail(String title, String productType) {
    support.showConfirm(
            title,
            () -> {
              support.onBackgroundThread(
                      () -> StringUtils.equals(productType, "3D") ?
                              appService.send3DSubscriptionEmail() :
                              appService.sendSubscriptionEmail(),
                      (obj) -> {
                        if (obj.getBoolean("success")) {
                          support.showAlert("Subscription info email sent successfully!");
                        } else {
                          support.showAlert("We were unable to send the subscription info email you requested. If you are offline we will not be able to send this email. Please try again later, or contact support if the problem persists.");
                        }
                      },
                      (e) -> {
                        support.showAlert(e.getMessage());
                      }
              );
            },
            null);
  }

}
