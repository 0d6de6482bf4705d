package com.jalnotor.rt.ace.servlet;

import com.els.util.ServletLogging;
import com.jalnotor.datasource.FlushPool;
import com.jalnotor.datasource.PSTConnector;
import com.jalnotor.rt.ace.app.ACEBase;
import com.jalnotor.rt.ace.app.DocBuilder;
import com.jalnotor.rt.ace.app.ErrorMessenger;
import com.jalnotor.rt.ace.app.QueryArchive;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

/** Runs an SQL statement and creates an XML Doc out of it.
 * 
 *  Parameters that affect processing of the query include:
 * <ul>
 * <li>DISPLAYLAYER - which content type forms the response
 * <li>ARCHIVEGUID - connection information - which database to query
 * <li>SQLSTATEMENT - What sql statement to run on the database
 * </ul>
 */

public class ACEQuery extends HttpServlet {
    /** For version and modification information. */
    private static final String SCCS = "$Header: /users1/cvsroot/ACE/" +
        "javasrc/com/jalnotor/rt/ace/servlet/ACEQuery.java,v 1.53 2005/09/06 17:26:25 dev1 Exp $";

    public static final int MAX_WAIT = 10;

    /** Default flush cycle.  Now 5 min */
    private static final long DEF_FLUSH_CYCLE = 5 * 60 * 1000;

    /** Default time to hold a connection in the pool.  Now 30 min */
    private static final long DEF_CONN_EXPIRE = 30 * 60 * 1000;

    private PSTConnector connector = null;

    private static final String defConClass =
    "com.jalnotor.rt.ace.servlet.PSTConnect";

    /** The servlet context used by this Servlet. */
    private ServletContext ctx = null;

    /** Flush Pool Thread.  Note: placed once and for all 
     * in the static memory area shared by all instances
     * of this servlet.
     */
    private static FlushPool fp = new FlushPool();

    /** Character encoding set. */
    private final String CODESET = "CODESET";
    private String charEnc = null;

    private String archiveServer = null;

    private String attServer = null;

    /** Initial parameter describing milliseconds to wait before flushing the cache. */ 
    private long cacheFlushCycle = DEF_FLUSH_CYCLE;

    /** Initial parameter describing milliseconds to expire a connection. */
    private long connectionExpire = DEF_CONN_EXPIRE;

    private String conClass = null;

    private String result = null;

    /* security params */
    private String auth_passwd = "AUTH_PASSWORD_PLACEHOLDER";  /// default

    private boolean do_auth = false;  ///jus default

    private boolean pre20 = true;

    private HashMap contentType = null;

    // CONSTANTS FOR PARAMETERS
    private static final String DISPLAYLAYER = "DisplayLayer";

    private static final String ARCHIVEGUID = "AFID";

    private static final String SQLSTATEMENT = "SQL";

    private static final String ODBCDRIVER = "ODBC";

    private static final String CONNECT ="CONNECT";

    private static final String  TOD = "TOD";

    private static final String  AUTHTOKEN = "Key";

    private static final String OCXVERSION = "Version";

    private static final String PSTDIR = "PSTDIR";

    private static final String ENCODE = "encode";

    private static final String PSTCHARSET = "PSTCHARSET";

    private static final String TZ = "TZ";

    // VARIABLES FOR PARAMETERS
    private String displayLayer = null;

    private String archiveGUID = null;

    private String sqlStatement = null;

    private String odbcDriver = null;

    private String connect = null;

    private String tod = null;

    private String authToken = null;

    private String OCXversion = null;

    private String pstDir = null;

    private String encode = null;

    private String clientCharSet = null;

    private int offset;


    /** Gets called when the Servlet is first started.
     * 
     *@param config ServletConfig holds Initialization Parameters
     *@throws ServletException
     */
    public void init(final ServletConfig config) throws ServletException {
        // Save the servlet context away so it can be used later    
        ctx = config.getServletContext();

        // Don't move this statement down below.  ServletLogging will
        // seek the real logging object to use only if your pass it the
        // servlet context object first
        ServletLogging.setServletContext(ctx);

        // Grab the character encoding and save for later use
        int tmpint = 1;

        // get char encoding from init parameters
        charEnc = ctx.getInitParameter(CODESET);

        // now lets find out what content type to return
        contentType = new HashMap();
        contentType.put("HTML", "text/html; charset=" + charEnc);
        contentType.put("XML",  "text/xml; charset=" + charEnc);

        // check if using third party connector
        conClass = ctx.getInitParameter("ConnectionClassName");

        // write conClass to find out if it is returning what you expect
        ServletLogging.log("ConnectionClassName:" + conClass);

        // if null, go with default connection
        if ((conClass == null) || conClass.equals("")) {
            conClass = defConClass;
        }

        connector = PSTConnector.getConnector(conClass);

        // now set the logging level
        String tmpstr = ctx.getInitParameter("Verbosity");

        try {
            tmpint = Integer.parseInt(tmpstr);
            ServletLogging.setLevel(tmpint);
        } catch (Exception e) {
            // do nothing
        }

        // get authentication on and the key
        tmpstr = ctx.getInitParameter("Authenticate");

        if ((tmpstr != null) && tmpstr.equalsIgnoreCase("true")) {
            do_auth = true;
        }

        if (ctx.getInitParameter("ClarifyAuth") != null) {
            auth_passwd = ctx.getInitParameter("ClarifyAuth");
        }

        // get expiration on key
        tmpstr = ctx.getInitParameter("ExpireAuthKey");

        try {
            long tmplong = Long.parseLong(tmpstr);

            if (tmplong > 0) {
                ACESecurity.setKeyExpiration(tmplong);
            }
        } catch (Exception e) {
            // do nothing, let it default
        }

        archiveServer = ctx.getInitParameter("SERVER");
        attServer = ctx.getInitParameter("AttServer");

        // now set the CacheFlush Cycle
        tmpstr = ctx.getInitParameter("FlushCycle");

        try {
            long tmplong = Long.parseLong(tmpstr);

            if (tmplong > 0) {
                cacheFlushCycle = tmplong;
            }
        } catch (Exception e) {
            // write out consle warning
            ServletLogging.log("DEFAULT BEING " +
                    "USED for ConnectionExpiration",
                    5);
        }

        // now set the connection expiration
        tmpstr = ctx.getInitParameter("ConnectionExpiration");

        try {
            long tmplong = Long.parseLong(tmpstr);

            if (tmplong > 0) {
                connectionExpire = tmplong;
             }
        } catch (Exception e) {
            // write out consle warning
            ServletLogging.log("DEFAULT BEING " +
                    "USED for ConnectionExpiration",
                    5);
        }

        System.setProperty("file.encoding", "UTF8");

        // WRITE OUT THE PROPERTIES
        Properties p = System.getProperties();
        Enumeration e = p.keys();

        while (e.hasMoreElements()) {
            String s1 = (String) e.nextElement();
            // get the key value and its corresponding value.

            ServletLogging.log(s1 + ":" + p.getProperty(s1));
        }

        ServletLogging.log("ACEQuery Servlet Context: " +
                "FlushCycle = " + cacheFlushCycle + "," +
                "ConnectionExpiration = " + connectionExpire);

        // Start the pool flush thread
        if (fp.isAlive() == false) {
            PSTConnector.getConnector().setConnectionExpire(connectionExpire);
            fp.setCacheFlushCycle(cacheFlushCycle);
            fp.start();
        }
    }

    /**
     * Intercepts doGet call from the server to run the sql statement.
     * Runtime tasks are run instead if the SQL parameter names one.
     * Synchronized, as the request's parameters are held in fields.
     * 
     * @param request HttpServletRequest holds client info
     * @param response HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
    public synchronized void doGet(final HttpServletRequest request,
            final HttpServletResponse response)
    throws ServletException, IOException {
        // for timing test
        ServletLogging.log("TIMER Start: doGet", 5);

        Connection dbConnection = null;
        DocBuilder doc = null;
        ResultSet resultSet = null;
        OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), charEnc);


        // grab parameters
        getParametersFrom(request);

        // if known content type passed (HTML or XML) then change the content type
        if (!displayLayer.equals("unknown")) {
            response.setContentType((String) contentType.get(displayLayer));
        }

        // check whether runtime tasks are being requested
        if (runTasks(new PrintWriter(out)) == false) {
            // verify key because this is not a runtime task;
            // if do_auth is false then we just do the query
            if ((do_auth == true) && 
                    (ACESecurity.authenticate(auth_passwd, tod, sqlStatement, authToken, pre20) == false)) {
                // key isnt authenticated so return an Error doc
                ErrorMessenger em = new ErrorMessenger(
                                                       ("Authentication Failed "
                                                        + ACESecurity.getFailReason()),
                                                       126,
                                                       authToken, sqlStatement, tod);

                try {
                    em.getXML(out);
                    out.flush();
                } catch (TransformerException te) {
                    throw new IOException(("Server Configuration Error"
                                           + te.getMessage()));
                }
            }
            else {
                try {
                    // Run SQL Statement
                    resultSet = getResultSet();

                    doc = new DocBuilder(resultSet, displayLayer, encode, offset, clientCharSet);

                    // free the results and close the connection
                    resultSet = PSTConnector.getConnector().freeResults(resultSet);

                    if (dbConnection != null) {
                        ServletLogging.log("Closing Connection",
                                           3);

                        dbConnection.close();
                        ServletLogging.log("Connection Closed",
                                           3);

                        dbConnection = null;
                    }

                    // Get transformed result in the desired printStream
                    doc.getXML(out);

                    out.flush();
                    out.close(); 
                } catch (Exception ex) {
                    handleError(ex, new PrintWriter(out), doc);
                } finally {
                    // free the results
                    resultSet = PSTConnector.getConnector().freeResults(resultSet);

                    if (dbConnection != null) {
                        dbConnection = null;
                    }
                }
            }
        }

        // for timing test
        ServletLogging.log("TIMER Stop: doGet", 5);
    }

    /**
     * Intercepts doPost call from the server.  Forwards processing to
     * doGet method.
     *
     * @param request HttpServletRequest which contains request info
     * @param response HttpServletResponse which is the out stream
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(final HttpServletRequest request,
            final HttpServletResponse response)
    throws ServletException, IOException {
        // just call doGet
        doGet(request, response);
    }

    /**
     * Search through the string and replace anything in the source string
     *  that matches the substr string with the contents of the repl
     * @param src string to process
     * @param substr string to search for
     * @param repl string to replace substr with
     */
    public static String replaceAll(String src, String substr, String repl)
    {
        String retval = src;
        int ltidx = src.indexOf(substr);

        while (ltidx > -1) {
            retval = src.substring(0, ltidx);

            retval += repl;
            retval += src.substring(ltidx + substr.length());
            src = retval;
            // continue searching after the inserted replacement
            ltidx = src.indexOf(substr, ltidx + repl.length());
        }

        return retval;
    }

    /**
     * Wrapper method for getting results set via QueryArchive.
     */
    private ResultSet getResultSet() throws SQLException
    {
        QueryArchive query = new QueryArchive(getConnection(), sqlStatement);

        return query.getResultSet();
    }

    /**
     *  Private method for getting a connection to the Archive
     */
    private Connection getConnection()
    {
        Thread t = Thread.currentThread();
        Connection dbConnection = null;

        if (connect == null) {
            // only send the PSTDIR and archive server params to the PSTAFConnector
            if (conClass.equals("com.jalnotor.datasource.PSTAFConnector") == false) {
                dbConnection =
                    PSTConnector.getConnector().getConnection(t, odbcDriver,
                                                              null,
                                                              archiveGUID,
                                                              attServer);
            } else {
                dbConnection =
                    PSTConnector.getConnector().getConnection(t, odbcDriver,
                            pstDir,
                            archiveGUID,
                            archiveServer);
            }
        } else {
            dbConnection = PSTConnector.getConnector().getConnection(t, connect);
        }

        return dbConnection;
    }

    /**
     * Ran after parameters from client have been parsed (if they were)
     * to determine if any servlet internal tasks are requested.
     *
     * @return true if runs and internal task and false otherwise
     */
    private boolean runTasks(PrintWriter out) throws IOException, ServletException
    {
        boolean ran = false;

        if (sqlStatement.equals("CLEANCACHE") == true) {
            // clean just that connection or all connections if they didn't
            //  specify a connection id
            try {
                ran = true;

                PSTConnector.getConnector().cleanCache(Long.
                        parseLong(archiveGUID));
            } catch (NumberFormatException e) {
                PSTConnector.getConnector().cleanCache();
            }

            out.println("Cache Cleaned");
        } else if (sqlStatement.equals("FORCEEXCEPTION") == true) {
            ran = true;

            // ok, I guess we can force this test
            throw new RuntimeException("Testing exception handling.");
        } else if (sqlStatement.equals("FORCEERROR") == true) {
            ran = true;

            ErrorMessenger em =
                new ErrorMessenger("Test error message handling",
                                   -2, "$Local;GUID=" + archiveGUID,
                                   sqlStatement, "TOD");

            try {
                em.getXML(out);
            } catch (Exception te) {
                handleError(te, out);
            }
        }
        out.flush();

        return ran;
    }

    /**
     * Sets variables using parameter values from client if they were
     * given.  If a parameter is missing they are defaulted.
     *
     * @param request HttpServletRequest from client
     */
    private void getParametersFrom(HttpServletRequest request) 
    {
        displayLayer = request.getParameter(DISPLAYLAYER);
        archiveGUID = request.getParameter(ARCHIVEGUID);
        sqlStatement = request.getParameter(SQLSTATEMENT);
        odbcDriver = request.getParameter(ODBCDRIVER);
        connect = request.getParameter(CONNECT);
        tod = request.getParameter(TOD);
        authToken = request.getParameter(AUTHTOKEN);
        OCXversion = request.getParameter(OCXVERSION);
        pstDir = request.getParameter(PSTDIR);
        encode = request.getParameter(ENCODE);

        // get the client'd char set passed so we encode results appropriately
        String tmpCharset = request.getParameter(PSTCHARSET);

        clientCharSet = null;
        if ((tmpCharset != null) && !tmpCharset.equals("")) {
            clientCharSet = ctx.getInitParameter(tmpCharset);
        }

        try {
            offset = Integer.parseInt(request.getParameter(TZ));
        } catch (Exception e) {
            offset = 0;
        }

        // use the server parameter if one was passed
        archiveServer = ctx.getInitParameter("SERVER");
        if (request.getParameter("SERVER") != null) {
            archiveServer = request.getParameter("SERVER");
        }

        if (encode == null) {
            encode = "Base64";
        }

        if (clientCharSet == null) {
            clientCharSet = "UTF-8";
        }

        if (displayLayer == null) {
            displayLayer = "unknown";
        }

        if (archiveGUID == null) {
            archiveGUID = "unknown";
        }

        if (sqlStatement == null) {
            sqlStatement = "unknown";
        }

        if (odbcDriver == null) {
            odbcDriver = "$Local";
        }

        // if not null then likely we are using new OCX
        pre20 = (OCXversion == null) || (OCXversion.length() == 0);

        ServletLogging.log("Parameters:", 3);
        ServletLogging.log("DisplayLayer =" + displayLayer, 3);
        ServletLogging.log("AFID =" + archiveGUID, 3);
        ServletLogging.log("SQL =" + sqlStatement, 3);
        ServletLogging.log("ODBC =" + odbcDriver, 3);
        ServletLogging.log("CONNECT =" + connect, 3);
        ServletLogging.log("TOD =" + tod, 3);
        ServletLogging.log("Key =" + authToken, 3);
        ServletLogging.log("SERVER =" + archiveServer, 3);
        ServletLogging.log("PSTDIR =" + pstDir, 3);
        ServletLogging.log("PSTCHARSET =" + clientCharSet, 3);
        ServletLogging.log("OCXversion =" + OCXversion, 3);

    }

    private void handleError(Exception ex, PrintWriter out) throws ServletException
    {
        this.handleError(ex, out, null);
    }

    /**
     * private method for handling exceptions
     * @param ex the exception to handle
     */
    private void handleError(Exception ex, PrintWriter out, ACEBase ace)
    throws ServletException
    {
        int errcode = 200;
        String errmsg = "No Info";
        ErrorMessenger error = null;

        String logging_info = ex.getMessage();

        if (ace != null) {
            errcode = ace.getErrorCode();
            errmsg = ace.getErrorMsg();
        }

        if (ex instanceof SQLException) {
            errmsg = "SQLException:" + errmsg + ":" + logging_info;
        } else if (ex instanceof TransformerException) {
            throw new ServletException(logging_info);
        } else {
            errmsg = "Unknown Exception:" + errmsg + ":" + logging_info;
        }
        error = new ErrorMessenger(errmsg, errcode, authToken, sqlStatement, tod);

        try {
            error.getXML(out);

            out.flush();
            out.close();

            ServletLogging.log(logging_info, 3);
        } catch (Exception e) {
            // can't do anything about this one because I can't report on it
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * Gets called when the Servlet is being taken off line.
     */
    public void destroy()
    {
        super.destroy();
    }
}
