/*
 * Presenter typed directly on BaseView with no View interface of its own. create is the only way
 * to build it.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;

public class AccountObjectPickerPresenter extends BasePresenter<BaseView>{


    private AccountObjectPickerPresenter(MobileApp app, BaseView view, Scheduler main, ILogger log) {
        super(app, view, main, log);
    }


    public static AccountObjectPickerPresenter create(MobileApp app, BaseView view, Scheduler main, ILogFactory logs) {
        // The logger tag is "AccountObjectPickerP".
        return new AccountObjectPickerPresenter(app, view, main, logs.getLogger("AccountObjectPickerP"));
    }


}
