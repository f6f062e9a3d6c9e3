/*
 * Presenter that adds no behaviour to BasePresenter. Its private constructor leaves create as the
 * only way to build one.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;

public class AccountObjectEditPresenter extends BasePresenter<AccountObjectEditPresenter.View>{


    private AccountObjectEditPresenter(MobileApp app, View view, Scheduler main, ILogger log) {
        super(app, view, main, log);
    }


    public static AccountObjectEditPresenter create(MobileApp app, View view, Scheduler main, ILogFactory logs) {
        // The logger tag "AccountObjectEdit" identifies this presenter's log lines.
        return new AccountObjectEditPresenter(app, view, main, logs.getLogger("AccountObjectEdit"));
    }


    

    public interface View extends BaseView {}
}
