/*
 * An exception for server and app errors. Its message comes from a string resource id or from
 * text, optionally with a numeric error code and a cause. Each constructor except the empty one
 * logs through SylatraLog when it runs. It keeps its own cause, which getCause returns and the
 * printStackTrace overloads print after this exception's trace. fromXml builds an instance from an
 * element's code and message attributes, mapping known codes to resource strings.
 */
package com.sylatra;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.xmlpull.v1.XmlPullParser;

import q7.c_2;

public class ServerException extends Exception
{
    public ServerException()
    {
    }

    /**
     * Set only by the constructors that take a code; otherwise it keeps the int default of 0.
     */
    protected int errorCode;
    /**
     * A separate field, because the constructors pass only a message to super. The overridden
     * getCause returns it.
     */
    private Throwable cause;

    /**
     * Constructors that take a message id need AppContext.instance.context to be set.
     */
    public ServerException(int msgId)
    {
        super(AppContext.instance.context.getString(msgId));

        SylatraLog.logWarning("ServerException", AppContext.instance.context.getString(msgId));
    }

    public ServerException(String message)
    {
        super(message);

        SylatraLog.logError("ServerException", message);
    }

    public ServerException(int msgId, int errorCode)
    {
        super(AppContext.instance.context.getString(msgId));

        this.errorCode = errorCode;

        SylatraLog.logWarning("ServerException", AppContext.instance.context.getString(msgId) +
                " (server error " + errorCode + ")");
    }

    public ServerException(String message, int errorCode)
    {
        super(message);

        this.errorCode = errorCode;

        SylatraLog.logWarning("ServerException", message + "(server error " + errorCode + ")");
    }

    /**
     * The message is the resource text plus, if the cause has a localized message, a newline and
     * that text. cause must not be null, since getLocalizedMessage is called on it.
     */
    public ServerException(int msgId, Throwable cause)
    {
        super(AppContext.instance.context.getString(msgId) +
                (cause.getLocalizedMessage() != null ? "\n" + cause.getLocalizedMessage() : ""));
        this.cause = cause;
        SylatraLog.logWarningWithThrowable("ServerException", AppContext.instance.context.getString(msgId),
                cause);
    }

    public ServerException(String message, Throwable cause)
    {
        super(message + (cause.getLocalizedMessage() != null ? "\n" + cause.getLocalizedMessage() :
                ""));
        this.cause = cause;
        SylatraLog.logWarningWithThrowable("ServerException", message, cause);
    }

    /**
     * Throwable's own cause is never set here, so the stored cause is printed separately. This
     * overload adds no "Caused by:" header.
     */
    public void printStackTrace()
    {
        super.printStackTrace();
        if (cause != null)
            cause.printStackTrace();
    }

    public void printStackTrace(PrintStream printStream)
    {
        super.printStackTrace(printStream);
        if (cause != null)
        {
            printStream.println("Caused by:");
            cause.printStackTrace(printStream);
        }
    }

    public void printStackTrace(PrintWriter printWriter)
    {
        super.printStackTrace(printWriter);
        if (cause != null)
        {
            printWriter.println("Caused by:");
            cause.printStackTrace(printWriter);
        }
    }

    public Throwable getCause()
    {
        return cause;
    }

    public static ServerException fromXml(XmlPullParser xpp)
    {
        String errCode = xpp.getAttributeValue(null, "code");
        String errMess = xpp.getAttributeValue(null, "message");

        // With no code attribute, these defaults (0 and an empty message) are used and the switch
        // is skipped.
        int errorCode = 0;
        String message = "";

        if (errCode != null)
        {
            try
            {
                // An unparsable code is logged and left at 0, which falls to the default branch.
                errorCode = Integer.parseInt(errCode);
            }
            catch (Exception ex)
            {
                SylatraLog.logErrorWithThrowable("ServerException", "parseServerError: ", ex);
            }
            switch (errorCode)
            {
                case 200:
                    message = AppContext.instance.context.getString(c_2.h);
                    break;
                case 302:
                    message = AppContext.instance.context.getString(c_2.i);
                    break;
                case 303:
                    message = AppContext.instance.context.getString(c_2.g);
                    break;
                case 405:
                    message = AppContext.instance.context.getString(c_2.k);
                    break;
                case 308:
                    message = AppContext.instance.context.getString(c_2.f);
                    break;
                case 311:
                    message = AppContext.instance.context.getString(c_2.c);
                    break;
                // For example, code="999" with message="busy" gives the text of c_2.j followed by
                // "999 busy". The raw attribute string is used, so an unparsable code appears as
                // written.
                default:
                    message = AppContext.instance.context.getString(c_2.j) + errCode;
                    if (errMess != null)
                        message += " " + errMess;
                    break;
            }
        }
        // The message is logged here and again by the (String, int) constructor, that time with
        // the code appended.
        SylatraLog.logWarning("ServerException", message);

        return new ServerException(message, errorCode);
    }
}
