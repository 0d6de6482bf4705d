package com.jalnotor.rt.ace.servlet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to translate "Restore" requests from the control into command lines
 * for pr0cmnd.exe.
 *
 */

public class ACERestore extends HttpServlet
{
    /**
     * Holds version information and modification info.
     */
    private static final String SCCS = 
        "$Header: /users1/cvsroot/ACE/javasrc/com/jalnotor/rt/ace/servlet/ACERestore.java,v 1.4 2002/11/15 18:12:27 dev2 Exp $";

    /**
     * Path to use to run the pr0cmnd.exe for the restore command line tool.
     * Set by the ProgramFilePath servlet Initialization parameter.
     */
    private String programFilePath;

    /**
     * Path where the file containing the restore command is written.
     * Set by the InputFilePath servlet Initialization parameter.
     */
    private String inputFilePath;
    
    /**
     * Path where the restore output file is written.
     * Set by the OutputFilePath servlet Initialization parameter.
     */
    private String outputFilePath;

    /**
     * Gets called when the Servlet is first started.
     * 
     * @param config ServletConfig to hold Initialization Parameters
     * 
     * @throws ServletException if initialization of the super class fails
    */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    
        // Grab initialization values from the servlet config
        ServletContext ctx = config.getServletContext();
    
        // Grab the path of the pr0cmnd program
        programFilePath = ctx.getInitParameter("ProgramFilePath");
    
        if (programFilePath == null)
        {
            programFilePath = "";
        }
    
        inputFilePath = ctx.getInitParameter("InputFilePath");
        if (inputFilePath == null) 
        {
            inputFilePath = programFilePath;
        }
    
        outputFilePath = ctx.getInitParameter("OutputFilePath");
        if (outputFilePath== null) 
        {
            outputFilePath = programFilePath;
        }
    }

    /**
     * the restore command file 
     * looks like this:
     *TYPE=RESTORE /REQUEST=<Request Name> /OUTPUT="<Output Path>Restore_<Input File Name>" /OV=*
     *[AF1]
     *GUID       <Archive GUID>
     *LOCSelCrit <Selection Criteria>
     *END
     */

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        PrintWriter printStream;
        FileWriter fileStream;
        
        // Get the values out of the HTML request
        String requestName = request.getParameter("RequestName");
        String archiveGUID = request.getParameter("AFID");
        String selectionCriteria = request.getParameter("SelectionCriteria");
        String inputFileName = request.getParameter("InputFileName");
        
        if (requestName == null)
        {
            requestName = "unknown";
        }
        
        if (archiveGUID == null)
        {
            archiveGUID = "unknown";
        }
    
        if (selectionCriteria == null)
        {
            selectionCriteria = "unknown";
        }

        if (inputFileName == null)
        {
            inputFileName = "unknown";
        }   

        // The file name must name a file directly inside the input and
        // output folders, each value must fit on its own line, and the
        // request name must not start another option
        if (!isPlainFileName(inputFileName)
            || hasLineBreak(requestName)
            || requestName.indexOf('/') >= 0
            || hasLineBreak(archiveGUID)
            || hasLineBreak(selectionCriteria))
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
    
        // Set the content type so the client knows what to expect
        response.setContentType("text/html");
        
        // build the outputFileName path from the outputPath and the fileName
        String outputFileName = outputFilePath + "Restore_" + inputFileName;
        String tempFileName = inputFilePath + inputFileName;
        
        // Open a temporary file to use to communicate with pr0cmnd
        fileStream = new FileWriter(tempFileName);
        printStream = new PrintWriter(fileStream);

        // Write the restore command line
        printStream.println("TYPE=RESTORE"
            + " /REQUEST=" + requestName
            + " /OUTPUT=\"" + outputFileName + "\""
            + " /OV=*" );

        // Write the archive
        printStream.println("[AF1]");

        // If necessary, specify the archive GUID
        if (archiveGUID.length() != 0)
        {
            printStream.println("GUID       " + archiveGUID);
        }
        
        // If necessary, specify the selection criteria
        if (selectionCriteria.length() != 0)
        {
            printStream.println("LOCSelCrit " + selectionCriteria);
        }

        printStream.println("END");

        // Done writing the input file, close it.
        printStream.close();
        
        // Now we can run the PR0CMND.EXE command line
        String[] cmdLine = {programFilePath + "pr0cmnd", "/R", "@\"" + tempFileName + "\""};
        Runtime runTime = Runtime.getRuntime();
        runTime.exec(cmdLine);
    }

    /**
     * Intercepts doPost call from the server. Calls the doGet method.
     *
     * @param request HttpServletRequest which contains request info
     * @param response HttpServletResponse which is the out stream
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
      // Just call doGet
      doGet(request, response); 
    }

    private static boolean isPlainFileName(String name)
    {
        if (name.length() == 0 || name.equals(".") || name.equals(".."))
        {
            return false;
        }
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c < 0x20 || c == '/' || c == '\\' || c == ':' || c == '"')
            {
                return false;
            }
        }
        return new File(name).getName().equals(name);
    }

    private static boolean hasLineBreak(String value)
    {
        return value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0;
    }
}
