/*
 * Drives the HSM console dialogue that views and changes which activities are authorised for an
 * LMK, in one of three modes fixed at construction. processCommand dispatches: Query sends "va",
 * Configure shows the chooser and then cancels and authorises the differences it reports, and
 * CancelAll cancels every activity the chooser knows. Each path answers an LMK id prompt with 0
 * when one appears. Each path that reaches an authorised-activity summary parses it in
 * processAuthorisedSummary and pushes the list back into the chooser. The chooser is therefore
 * both the source of requested changes and the holder of the state the HSM last reported.
 */
package com.evvalio.hsmconsole.ps9000;

import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.HsmConsoleUserInteraction;
import com.evvalio.hsmconsole.UserRequestStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class AuthStateCommand extends PS9000ConsoleCommand
{
    /**
     * Selects which dialogue processCommand runs; the first constructor always uses Configure,
     * while the second takes the action from its caller.
     */
    public static enum Action
    {
        Configure,
        CancelAll,
        Query
    };

    private final static Logger log = Logger.getLogger(AuthStateCommand.class);
    /**
     * Matches the whole reply that lists authorised activities; group 1 tells a non-empty list
     * ("The following") from an empty one ("No"), and group 2 is all text after the two-digit LMK
     * id, which DOTALL lets span several lines.
     */
    private final Pattern AUTH_SUMMARY_PATTERN =
        Pattern.compile(".*(The following|No) activities are authorised for LMK id [0-9]{2}(.*)", Pattern.DOTALL);
    private final static int SOME_OR_NONE_GROUP = 1;
    private final static int ACTIVITY_LIST_GROUP = 2;
    private final HsmConsoleUserInteraction user;
    private final Hsm9000AuthStateChooser authStateChooser;
    private final Action action;


    /**
     * Configure mode keeps the user interaction because processAuthorise asks it for each
     * officer's password.
     */
    AuthStateCommand(final IConsoleSendAndRecv console, final HsmConsoleUserInteraction user,
        final Hsm9000AuthStateChooser authStateChooser)
    {
        super(console);
        this.user = user;
        this.authStateChooser = authStateChooser;
        action = Action.Configure;
    }

    /**
     * Leaves user null, so this form only fits actions that never reach the password prompts in
     * processAuthorise, such as Query and CancelAll.
     */
    AuthStateCommand(final IConsoleSendAndRecv console, final Hsm9000AuthStateChooser authStateChooser,
        final Action action)
    {
        super(console);
        this.authStateChooser = authStateChooser;
        this.action = action;
        user = null;
    }

    @Override
    protected UserRequestStatus processCommand() throws HsmConsoleException, IOException
    {
        switch (action)
        {
            case CancelAll:
                cancelAll();
                break;

            case Configure:
                configureAuthStates();
                // Configure reports USER_CANCELLED when the chooser was closed without OK; in that
                // case configureAuthStates sent nothing to the HSM.
                if (!authStateChooser.isOkPressed())
                    return UserRequestStatus.USER_CANCELLED;
                break;

            case Query:
                queryAuthStates();
                break;

            default:
                log.error("Invalid action to perform on the authorised states: " + action);
                throw new HsmConsoleException("Internal error - invalid action to perform on the authorised states");
        }
        return UserRequestStatus.OK;
    }

    private void cancelAll() throws HsmConsoleException, IOException
    {
        // Every activity the chooser knows is passed, so each cancel question whose activity
        // contains any of them is answered Y.
        final List<String> activities = authStateChooser.getAllActivities();
        processCancel(activities);
    }

    private void configureAuthStates() throws HsmConsoleException, IOException
    {
        // Cancels run before authorisations, and each step ends by handing the HSM's summary to
        // the chooser, so running authorise last leaves the chooser holding the state after both
        // changes. An empty list makes either step send nothing.
        authStateChooser.setVisible(true);
        if (authStateChooser.isOkPressed())
        {
            // Unauthorise activities that are no longer required.
            final List<String> toCancel = authStateChooser.getToCancel();
            processCancel(toCancel);

            // Authorise newly-required activities.
            final List<String> toAuthorise = authStateChooser.getToAuthorise();
            processAuthorise(toAuthorise);
        }
    }

    private void queryAuthStates() throws HsmConsoleException, IOException
    {
        // Both the LMK id prompt and the summary are accepted as replies, because the HSM may or
        // may not ask which LMK is meant.
        String resp = console.newSendAndRecv("va", 4000, ENTER_LMK_PATTERN, AUTH_SUMMARY_PATTERN);

        if (ENTER_LMK_PATTERN.matcher(resp).matches())
        {
            // If prompted for an LMK id, a '0' is sent to proceed.
            resp = console.sendAndRecv("0", 4000, AUTH_SUMMARY_PATTERN);
        }

        processAuthorisedSummary(resp);
    }

    /**
     * Only a reply matching AUTH_SUMMARY_PATTERN changes the chooser; any other reply leaves its
     * list as it was, and a "No" reply sets an empty list.
     */
    private void processAuthorisedSummary(final String resp)
    {
        // Takes the leading run of lowercase letters from each line, so a line "abc.def" yields
        // "abc", and lines starting with a space, digit or capital letter are skipped.
        final Pattern ACTIVITY_LISTED_PATTERN = Pattern.compile("([a-z]+).*", Pattern.DOTALL);

        Matcher m = AUTH_SUMMARY_PATTERN.matcher(resp);
        if (m.matches())
        {
            final String someOrNoneStr = m.group(SOME_OR_NONE_GROUP);
            final String activityList = m.group(ACTIVITY_LIST_GROUP);
            final List<String> authorisedActivities = new ArrayList<String>();
            if (!someOrNoneStr.equals("No"))
            {
                final String[] activities = activityList.split("\n");
                for (final String line : activities)
                {
                    m = ACTIVITY_LISTED_PATTERN.matcher(line);
                    if (m.matches())
                    {
                        authorisedActivities.add(m.group(1));
                    }
                }
            }
            authStateChooser.setAuthorisedActivities(authorisedActivities);
        }
    }

    /**
     * Matches a prompt ending with an officer label and "Password:"; group 1 names the officer,
     * and group 2 supplies the word used in the user prompt and in the retry prefix.
     */
    private final Pattern USER_AUTH_PATTERN =
        Pattern.compile(".*(First officer:|Second officer:)\\s*(Password:)\\s*", Pattern.DOTALL);
    private final static int OFFICER_GROUP = 1;
    private final static int PASSWORD_OR_PIN_GROUP = 2;
    private final Pattern WRONG_PASSWORD_PATTERN =
        Pattern.compile(".*Data invalid; please re-enter:\\s*", Pattern.DOTALL);

    private void processAuthorise(final List<String> authList) throws HsmConsoleException, IOException
    {
        if (authList.size() > 0)
        {
            // Builds one command naming every activity: for example ["abc", "def"] becomes "A abc
            // def ", with a trailing space.
            final StringBuilder authString = new StringBuilder("A ");
            for (final String activity : authList)
            {
                authString.append(activity).append(" ");
            }
            String resp = console.newSendAndRecv(authString.toString(), 4000, ENTER_LMK_PATTERN, USER_AUTH_PATTERN);

            if (ENTER_LMK_PATTERN.matcher(resp).matches())
            {
                // If prompted for an LMK id, a '0' is sent to proceed.
                resp = console.sendAndRecv("0", 4000, USER_AUTH_PATTERN);
            }

            boolean authenticatingUser = true;

            // Each pass serves one officer prompt; after a correct password the HSM may prompt for
            // the next officer, which keeps the loop going, or print the summary, which ends it.
            while (authenticatingUser)
            {
                final Matcher m = USER_AUTH_PATTERN.matcher(resp);
                m.matches();

                // Get the user to login.  Keep trying until the failure pattern is not matched.
                final String officerStr = m.group(OFFICER_GROUP);
                final String passwordOrPinStr = m.group(PASSWORD_OR_PIN_GROUP);

                String questionPrefix = "";
                boolean correctPasswordEntered = false;
                while (!correctPasswordEntered)
                {
                    // The prompt reads e.g. "First officer: Please enter your Password:", and
                    // after a rejected entry "Incorrect Password:  First officer: Please enter
                    // your Password:".
                    final String result = user.getData(questionPrefix + officerStr + " Please enter your "
                        + passwordOrPinStr, true);

                    // A null answer cancels the pending HSM prompt before the exception aborts the
                    // whole command.
                    if (result == null)
                    {
                        // User cancelled.
                        console.cancel();
                        throw new HsmConsoleException("User cancelled");
                    }

                    resp = console.sendAndRecv(result, 4000, WRONG_PASSWORD_PATTERN, USER_AUTH_PATTERN,
                        AUTH_SUMMARY_PATTERN);

                    // Did we get the wrong password response?
                    correctPasswordEntered = !WRONG_PASSWORD_PATTERN.matcher(resp).matches();

                    // Set after every attempt, but read only if the attempt was rejected and the
                    // inner loop runs again.
                    questionPrefix = "Incorrect " + passwordOrPinStr + "  ";
                }

                // Are we still authenticating the user?
                authenticatingUser = USER_AUTH_PATTERN.matcher(resp).matches();
            }

            // Even if the HSM has said no more authentication is required, resp will contain the authorised summary.
            processAuthorisedSummary(resp);
        }
    }

    /**
     * The HSM asks about each authorised activity in turn; group 1 is the activity name as shown
     * in the question.
     */
    private final Pattern CANCEL_CONFIRM_PATTERN =
        Pattern.compile(".*Cancel (.*)\\? \\[Y/N\\]:\\s*", Pattern.DOTALL);
    private final static int ACTIVITY_GROUP = 1;

    private void processCancel(final List<String> activities) throws HsmConsoleException, IOException
    {
        if (activities.size() > 0)
        {
            // The reply may be the LMK prompt, the first cancel question, or an immediate summary
            // when nothing is authorised.
            String resp = console.newSendAndRecv("c", 4000, ENTER_LMK_PATTERN, CANCEL_CONFIRM_PATTERN,
                AUTH_SUMMARY_PATTERN);

            if (ENTER_LMK_PATTERN.matcher(resp).matches())
            {
                // If prompted for an LMK id, a '0' is sent to proceed.
                resp = console.sendAndRecv("0", 4000, CANCEL_CONFIRM_PATTERN, AUTH_SUMMARY_PATTERN);
            }

            Matcher m = AUTH_SUMMARY_PATTERN.matcher(resp);
            // An empty summary returns without calling processAuthorisedSummary, so the chooser's
            // list is not refreshed in this case.
            if (m.matches() && m.group(SOME_OR_NONE_GROUP).equals("No"))
            {
                // Nothing to cancel!
                log.debug("Nothing is authorised, so cancelling authorised state requires no further action.");
            }
            else
            {
                boolean matchedCancelPattern = true;
                // Answers one question per pass and stops at the first reply that is not a
                // question; that reply is then parsed as the summary.
                while (matchedCancelPattern)
                {
                    m = CANCEL_CONFIRM_PATTERN.matcher(resp);
                    matchedCancelPattern = m.matches();

                    if (matchedCancelPattern)
                    {
                        String activity = m.group(ACTIVITY_GROUP);
                        activity = activity.toLowerCase();
                        // If this is one of the activities we listed, we'll reply with a 'Y', otherwise 'N'.
                        boolean cancelThis = false; // Default is N - don't cancel!
                        for (final String activityToCancel : activities)
                        {
                            // Substring test on the lower-cased question: "Cancel Abc.def?" is
                            // answered Y if the list holds "abc" or "abc.def"; list entries are
                            // not lower-cased, so they must be lower case to match.
                            cancelThis |= activity.contains(activityToCancel);
                        }

                        final String answer = cancelThis ? "Y" : "N";

                        resp = console.sendAndRecv(answer, 4000, CANCEL_CONFIRM_PATTERN, AUTH_SUMMARY_PATTERN);
                    }
                }
                processAuthorisedSummary(resp);
            }
        }
    }
}
