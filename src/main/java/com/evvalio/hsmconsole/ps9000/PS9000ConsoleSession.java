/*
 * Runs HSM console operations over a serial-port session, with each operation built as a command
 * object that is given this session and then run through process(). Every send, receive and cancel
 * override checks the HSM's reply for a prompt and keeps the latest one found as shared state.
 * When that prompt reports a new status, registered listeners are notified. The status queries
 * read only that cached prompt. The pattern-aware send variants keep reading until the accumulated
 * reply fully matches one of the given patterns, or they throw once the timeout is used up.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.ComPortSession;
import com.evvalio.hsmconsole.EncryptedZMK;
import com.evvalio.hsmconsole.HSMStatusEvent;
import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.HsmConsoleUserInteraction;
import com.evvalio.hsmconsole.HsmStatusChangeListener;
import com.evvalio.hsmconsole.IHsmConsoleSession;
import com.evvalio.hsmconsole.ThalesHsmPrompt;
import com.evvalio.hsmconsole.UserRequestStatus;
import com.evvalio.hsmconsole.ZMKComponent;
import com.evvalio.securecrypto.RefinedKeyUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.regex.Pattern;

import javax.comm.SerialPort;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class PS9000ConsoleSession extends ComPortSession implements IHsmConsoleSession, IConsoleSendAndRecv {
    private static final Logger log = Logger.getLogger(PS9000ConsoleSession.class);
    private final JFrame ui;
    private final List<HsmStatusChangeListener> statusListenerList;
    /**
     * Cached result of the last response that contained a prompt. updatePrompt replaces it only
     * when a new response has one, so the status getters reflect that reply and no later
     * prompt-less output.
     */
    private ThalesHsmPrompt prompt;

    public PS9000ConsoleSession(SerialPort comPort, JFrame ui) throws TooManyListenersException, IOException {
        super(comPort);
        this.ui = ui;
        statusListenerList = new ArrayList<HsmStatusChangeListener>();
        prompt = new ThalesHsmPrompt("");
    }

    public void enterAuthorisedState(HsmConsoleUserInteraction user) throws HsmConsoleException {
        // Both commands share one chooser. A Query command runs first, then the user-driven
        // command. Each talks through this session, so each reply also refreshes the cached
        // prompt.
        Hsm9000AuthStateChooser authStateChooser = new Hsm9000AuthStateChooser(ui);
        AuthStateCommand command = new AuthStateCommand(this, authStateChooser, AuthStateCommand.Action.Query);
        command.process();
        command = new AuthStateCommand(this, user, authStateChooser);
        command.process();
    }

    public void cancelAuthorisedState() throws HsmConsoleException {
        Hsm9000AuthStateChooser authStateChooser = new Hsm9000AuthStateChooser(ui);
        AuthStateCommand command = new AuthStateCommand(this, authStateChooser, AuthStateCommand.Action.CancelAll);
        command.process();
    }

    public ZMKComponent generateKeyComponent(RefinedKeyUsage rku, int keySize) throws IOException, HsmConsoleException {
        // The key usage is passed down as its 9000-specific code from getSmExt9000(), and the
        // command object supplies all three returned values.
        GenerateKeyComponentCommand command = new GenerateKeyComponentCommand(this, rku.getSmExt9000(), keySize);
        command.process();
        return new ZMKComponent(command.getClearKey(), command.getEncryptedKey(), command.getCheckValue());
    }

    public ZMKComponent encryptClearKeyComponent(String clearComponent, RefinedKeyUsage rku) throws HsmConsoleException {
        EncryptClearComponentCommand.ClearComponentLength keyLen;
        // The component length picks the key length before anything is sent. For example, 32
        // characters gives DOUBLE, while a length such as 20 throws at once, so no command reaches
        // the HSM.
        switch (clearComponent.length()) {
            case 16:
                keyLen = EncryptClearComponentCommand.ClearComponentLength.SINGLE;
                break;
            case 32:
                keyLen = EncryptClearComponentCommand.ClearComponentLength.DOUBLE;
                break;
            case 48:
                keyLen = EncryptClearComponentCommand.ClearComponentLength.TRIPLE;
                break;
            default:
                throw new HsmConsoleException("Invalid component length: " + clearComponent.length());
        }

        EncryptClearComponentCommand command = new EncryptClearComponentCommand(this, clearComponent, rku.getSmExt9000(), keyLen);
        command.process();
        // The returned component carries the caller's own clear text, paired with the encrypted
        // form and check value read back from the command.
        return new ZMKComponent(clearComponent, command.getEncryptedKey(), command.getCheckValue());
    }

    public EncryptedZMK formZMKfromEncryptedComponents(String id, String[] components) throws IOException, HsmConsoleException {
        FormZmkFromEncryptedComponentsCommand command = new FormZmkFromEncryptedComponentsCommand(this, id, components);
        command.process();
        return command.getEncryptedZmk();
    }

    // The timeout is not used; delegates to the untimed variant.
    public String getMasterKeyCheckValue(long timeout) throws HsmConsoleException {
        return getMasterKeyCheckValue();
    }

    public void loadLMK(HsmConsoleUserInteraction user) throws HsmConsoleException {
        LoadLmkCommand cmd = new LoadLmkCommand(ui, this);
        cmd.process();
    }
    
    public void loadOldLMK(HsmConsoleUserInteraction user) throws HsmConsoleException {
        LoadOldLmkCommand cmd = new LoadOldLmkCommand(ui, this);
        cmd.process();
    }

    public void eraseOldLMK(HsmConsoleUserInteraction user) throws HsmConsoleException {
        EraseOldLmkCommand cmd = new EraseOldLmkCommand(ui, this);
        cmd.process();
    }
    
    public UserRequestStatus generateExportLMK(HsmConsoleUserInteraction user) throws HsmConsoleException {
        GenerateLmkCommand cmd = new GenerateLmkCommand(ui, this);
        // Unlike the other LMK operations, this one hands back the status that the command's
        // process() produced.
        return cmd.process();
    }

    public String getMasterKeyCheckValue() throws HsmConsoleException {
        GetMasterKeyCheckValueCommand cmd = new GetMasterKeyCheckValueCommand(this);
        cmd.process();
        return cmd.getLmkCheckValue();
    }

    public void addHSMStatusListener(HsmStatusChangeListener statusChangeListener) {
        // Adding and removing lock the same list as updateGUIStatus, so listener changes from
        // other threads wait until a notification pass ends.
        synchronized (statusListenerList) {
            statusListenerList.add(statusChangeListener);
        }
    }

    public void removeHSMStatusListener(HsmStatusChangeListener statusChangeListener) {
        synchronized (statusListenerList) {
            statusListenerList.remove(statusChangeListener);
        }
    }

    public int getHsmStatus() {
        // These getters read the cached prompt and send nothing, so they are only as fresh as the
        // last reply that held a prompt.
        return prompt.getHsmStatus();
    }

    public boolean isOnline() {
        return prompt.isOnline();
    }

    public boolean isAuthorised() {
        return prompt.isAuthorised();
    }

    public boolean isSecure() {
        return prompt.isSecure();
    }

    @Override
    public String newSendAndRecv(String cmd) throws IOException {
        String resp = super.newSendAndRecv(cmd);
        // A missing reply becomes an IOException here, so callers of this override never get null
        // back. Any reply that does arrive updates the prompt before it is returned.
        if (resp == null) throw new IOException("Did not get a response from the HSM");
        updatePrompt(resp);
        return resp;
    }

    @Override
    public String sendAndRecv(String data) throws IOException {
        String resp = super.sendAndRecv(data);
        if (resp == null) throw new IOException("Did not get a response from the HSM");
        updatePrompt(resp);
        return resp;
    }

    @Override
    public String receiveMore(long timeout) throws IOException {
        String resp = super.receiveMore(timeout);
        // Unlike the send methods, a null result is passed back as is, because waitForPattern
        // treats it as "nothing yet" and keeps waiting.
        if (resp != null) updatePrompt(resp);
        return resp;
    }

    public String newSendAndRecv(String command, long timeout, Pattern... reqdPatterns) throws IOException, HsmConsoleException {
        String resp = newSendAndRecv(command);
        resp = waitForPattern(reqdPatterns, resp, timeout);
        return resp;
    }

    public String sendAndRecv(String data, long timeout, Pattern... reqdPatterns) throws IOException, HsmConsoleException {
        String resp = sendAndRecv(data);
        resp = waitForPattern(reqdPatterns, resp, timeout);
        return resp;
    }

    /**
     * The timeout counts from entry, and each read gets only the time left. For example, with
     * timeout 5000 and 3200 ms gone, receiveMore gets 1800. A first reply that already matches
     * returns without any further read.
     */
    private String waitForPattern(Pattern[] reqdPatterns, String respSoFar, long timeout) throws IOException, HsmConsoleException {
        long startTime = System.currentTimeMillis();
        while (!matches(reqdPatterns, respSoFar)) {
            long timeLeft = timeout - (System.currentTimeMillis() - startTime);
            // On expiry the exception carries everything gathered so far.
            if (timeLeft <= 0) throw new HsmConsoleException("Invalid response received from HSM: " + respSoFar);
            
            String extraData = receiveMore(timeLeft);
            if (extraData != null) respSoFar = respSoFar + extraData;
        }
        return respSoFar;
    }

    /**
     * Matcher.matches() requires the whole accumulated text to fit a pattern, not just part of it,
     * and any one pattern is enough. With an empty array nothing matches, so waitForPattern reads
     * until the timeout and then throws.
     */
    private static boolean matches(Pattern[] allowedPatterns, String resp) {
        boolean matches = false;
        for (Pattern p : allowedPatterns) {
            matches |= p.matcher(resp).matches();
        }
        return matches;
    }

    @Override
    public String cancel() throws IOException {
        String resp = super.cancel();
        // The cancel reply goes through the same prompt tracking, so status changes shown in it
        // also reach listeners.
        updatePrompt(resp);
        return resp;
    }

    private void updatePrompt(String hsmResponse) {
        ThalesHsmPrompt p = new ThalesHsmPrompt(hsmResponse);
        // Output without a prompt leaves the cached prompt and status untouched.
        if (p.isPromptFound()) {
            if (p.getHsmStatus() != prompt.getHsmStatus()) {
                // Listeners are called before the cache is swapped. A listener that calls
                // getHsmStatus during statusChanged therefore still sees the old status.
                updateGUIStatus(p.getHsmStatus());
            }
            prompt = p;
        }
    }

    private void updateGUIStatus(int newStatus) {
        // The loop holds the lock used by add and remove, so the list does not change under it.
        synchronized (statusListenerList) {
            for (HsmStatusChangeListener listener : statusListenerList) {
                // Each listener gets its own event. Since the list is being iterated, a listener
                // must not add or remove listeners from inside statusChanged, or iteration fails
                // with ConcurrentModificationException.
                listener.statusChanged(new HSMStatusEvent(newStatus));
            }
        }
    }
}
