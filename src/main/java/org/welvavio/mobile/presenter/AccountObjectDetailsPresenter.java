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

public class AccountObjectDetailsPresenter extends BasePresenter<AccountObjectDetailsPresenter.View>{


    private AccountObjectDetailsPresenter(MobileApp app, View view, Scheduler main, ILogger log) {
        super(app, view, main, log);
    }


    public static AccountObjectDetailsPresenter create(MobileApp app, View view, Scheduler main, ILogFactory logs) {
        // The logger tag "AccountObjectDetails" identifies this presenter's log lines.
        return new AccountObjectDetailsPresenter(app, view, main, logs.getLogger("AccountObjectDetails"));
    }


    

    public interface View extends BaseView {}
}
