package com.torberel.utils.account;

import com.torberel.utils.DialogUtils;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;

/**
 * Hosts the account steps and follows their property events. The processes:
 * "full_process_step1" (a new account, then the storefront address and plan, then billing; or
 * the login of an existing user), "partial_process_choose_storefront_homepage" (address and
 * plan, then billing) and "partial_process_change_password".
 */
public class AccountDialog implements PropertyChangeListener {

	private static final String FULL_PROCESS = "full_process_step1";
	private static final String CHANGE_PASSWORD = "partial_process_change_password";

	private Window owner;
	private Rectangle bounds;
	private String process;
	private JDialog dialog;
	private CustomerData data = new CustomerData();
	private AccountProcess accountProcess = new AccountProcess();
	private boolean completed = false;
	private boolean cancelled = false;

	/**
	 * The full process over the owner; getProcess().start() shows it.
	 */
	public AccountDialog(Window owner) {
		this(owner, owner.getBounds(), FULL_PROCESS, false);
	}

	/**
	 * Shows the process at once.
	 */
	public AccountDialog(Window owner, Rectangle bounds, String process) {
		this(owner, bounds, process, true);
	}

	public AccountDialog(Window owner, Rectangle bounds, String process, boolean start) {
		this.owner = owner;
		this.bounds = bounds;
		this.process = process;
		if (start)
			accountProcess.start();
	}

	public AccountProcess getProcess() {
		return accountProcess;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public String getOldPassword() {
		return data.getAttribute(CustomerData.changePwCurrentPassword);
	}

	public String getNewPassword() {
		return data.getAttribute(CustomerData.changePwNewPassword1);
	}

	public class AccountProcess {
		/**
		 * Runs the process; returns when it has ended.
		 */
		public void start() {
			completed = false;
			cancelled = false;
			if (CHANGE_PASSWORD.equals(process)) {
				// The login panel in login mode runs the change password dialog itself.
				new LoginPanel(owner, new LoginHandler(AccountDialog.this, data), data, true);
				return;
			}
			dialog = new JDialog(owner, "Account Setup", Dialog.ModalityType.APPLICATION_MODAL);
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					cancel();
				}
			});
			if (FULL_PROCESS.equals(process))
				showAccount();
			else
				showStorefront();
			if (!cancelled)
				dialog.setVisible(true);
		}
	}

	private void showStep(JComponent step) {
		dialog.setContentPane(step);
		dialog.pack();
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog.getSize(), bounds));
	}

	private void showAccount() {
		JTabbedPane tabs = new JTabbedPane();
		tabs.add("New Account", new NewAccountPanel(dialog, new AccountSetupHandler(this, data), data));
		tabs.add("Existing User", new LoginPanel(dialog, new LoginHandler(this, data), data, false));
		showStep(tabs);
	}

	private void showStorefront() {
		showStep(new SetupRequest(dialog, new StorefrontSetup(this, data)));
	}

	private void showBilling() {
		showStep(new BillingPanel(dialog, new CreditCardPresenter(this, data)));
	}

	/**
	 * A new account goes on to the storefront, the storefront to billing. A login, a finished
	 * plan or billing ends the process; so does a changed password in its own process (in the
	 * login step the user logs in with it next). Back from billing returns to the storefront,
	 * from the storefront to the account step of the full process, and otherwise cancels.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String step = e.getPropertyName();
		Object operation = e.getNewValue();
		if ("operation_cancelled".equals(operation))
			cancel();
		else if ("operation_goback".equals(operation)) {
			if ("change_credit_card".equals(step))
				showStorefront();
			else if (FULL_PROCESS.equals(process))
				showAccount();
			else
				cancel();
		}
		else if ("new_account_setup".equals(step))
			showStorefront();
		else if ("choose_storefront_billing_plan".equals(step) && "operation_continue".equals(operation))
			showBilling();
		else if (!"change_user_password".equals(step) || CHANGE_PASSWORD.equals(process)) {
			completed = true;
			if (dialog != null)
				dialog.dispose();
		}
	}

	private void cancel() {
		cancelled = true;
		if (dialog != null)
			dialog.dispose();
	}
}
