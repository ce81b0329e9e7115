package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Sends files to the server as a multipart/form-data HTTP request
 *
 */
public  class FileUploader extends Uploader {
    /**
     * For sending requests
     */
    public HttpRequest connection;

    /**
     * File list index
     */
    public int fileIndex = 0;

    /**
     * Part list index
     */
    public int partIndex = 0;

    /**
     * For storing sections of a multi-part request's body
     */
    public List parts = new ArrayList();

    /**
     * The contents of all the form fields of the upload
     */
    public StringBuffer formFields = new StringBuffer();

    /**
     * Generates the part header block for each accepted file, recursing into folders
     *
     */
    public final void prepareFiles(Object[] list) {
        // Each accepted file adds one header block to parts and takes the next fileIndex, so
        // writeFiles must meet the files in the same depth-first order and under the same filter.
        try {
            String field = null; // the current filefield name
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // A directory with no readable listing gives listFiles() == null: none of it is sent.
            for (int i = 0; list != null && i < list.length; i++) {
                File file = (File) list[i];

                if (file.isDirectory()) {
                    prepareFiles(file.listFiles());
                } else {
                    if (!FileFilter.isAllowed(file)) {
                        continue;
                    }

                    String filename = getRelativePath(file);

                    // Only the filename inside the header is URL-encoded; the Content-Type is
                    // still looked up from the raw name.
                    if (encodePath) {
                        filename = URLEncoder.encode(filename, "UTF-8");
                    }

                    // create & serialize the blocks of individual part of the stream and put in parts array
                    field = new StringBuffer().append("name=\"userfile[")
                        .append(fileIndex).append("]\"; ").append("filename=\"")
                        .append(filename).append("\"")
                        .toString();

                    out.write(new StringBuffer().append("--").append(boundary)
                                  .toString().getBytes());
                    out.write(CRLF);
                    // part headers for each file
                    out.write("Content-Disposition: form-data; ".getBytes());
                    out.write(field.getBytes());
                    out.write(CRLF);
                    out.write("Content-Type: ".getBytes());
                    field = fileNameMap.getContentTypeFor(file.getName());
                    out.write((field != null) ? field.getBytes() : "application/octet-stream".getBytes());
                    out.write(CRLF);
                    // The per-file Content-Length header repeats file.length(), which must match
                    // the bytes that uploadFile later streams for that file.
                    out.write(new StringBuffer().append("Content-Length: ")
                                  .append(file.length()).toString().getBytes());
                    out.write(CRLF);

                    // store the finished block into collection
                    parts.add(out.toByteArray());

                    // recycle the stream
                    out.reset();

                    // increment file count
                    fileIndex++;
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Calculates the length of the part headers, their separators and the closing boundary.
     *
     */
    public final int computeBodyLength() {
        int bodyLength = 0;

        // add up all the parts
        for (int i = 0; i < parts.size(); i++) {
            // The 4 extra bytes per part are the CRLF after the header block and the CRLF after
            // the file content, which writeFiles writes.
            bodyLength += ((byte[]) parts.get(i)).length + 4; // + 4: for 2 \r\n separators!
        }

        // The + 2 covers the CRLF that writeLine is expected to add after the closing boundary.
        return bodyLength + new StringBuffer().append("--").append(boundary).append("--")
                       .toString().getBytes().length + 2;
    }

    /**
     * This method manages the sequence of HTTP network actions
     * to send multi-part multipart/form data requests
     *
     * @param list list of files to send
     */
    public final void uploadFiles(List list) {
        // A total of zero bytes is rejected before any connection is made.
        if (session.totalSize == 0) {
        	System.out.println("it's here");
        	JOptionPane.showMessageDialog(parentComponent, Messages.get("err.generic2"));
            stopUpload();
        
            return;
        }

        /* start progress timer */
        progressTimer.start();

        // generate file blocks
        prepareFiles(list.toArray());

        // OutputStream for sending data as binary
        OutputStream out;

        try {
            if (uploadUrl.startsWith("https")) {
                connection = new SslProxyConnection(uploadUrl);
            } else {
                connection = new HttpRequest(uploadUrl);
            }

            initConnection(connection);

            connection.authorization = authorization;

            connection.connect();
            connection.sendRequestHeaders();
            connection.writeLine(new StringBuffer().append("Content-Type: multipart/form-data; boundary=")
                                           .append(boundary).toString());

            connection.writeLine(new StringBuffer().append("User-Agent: ")
                                           .append(params.getSettingValue("UA")).toString());
            // The form fields are built before the length is computed, because formFields.length()
            // is part of the total.
            writeTextFields();

            /* the request's Content-Length has to be computed before the body is streamed */
            long contentLength = session.totalSize + computeBodyLength() +
                multipartBody.length() + formFields.length() + (formFields.length() == 0 ? 4 : 6);
            session.setContentLength(contentLength);
            connection.writeLine(new StringBuffer().append("Content-Length: ")
                                           .append(Long.toString(contentLength))
                                           .toString());

            if (extraHeader != null) {
                connection.writeLine(extraHeader);
            }

            connection.finishRequest();

            out = connection.out;

            // write a part for the marker block
            writeLine(out, multipartBody.toString());

            // write a part for all the form fields
            if ((formFields != null) && (formFields.length() != 0)) {
                writeLine(out, formFields.toString());
            }

            writeFiles(list.toArray(), out);

            // When the user exits early, the closing boundary is never written and no response is
            // read.
            if (!session.exitRequested) {
                // write the end block
                writeLine(out,
                          new StringBuffer().append("--").append(boundary).append("--")
                                  .toString());
                out.write(CRLF);
                out.flush(); /* Flush the output */
                connection.readHeaders();
                // transferDone is set once the whole body has been sent; the wait that follows
                // is for the server's reply.
                transferDone = true;
                uploadEvent.response = (String) connection.readBody();
                uploadEvent.contentType = connection.contentType;
            }
        } catch (IOException e) {
            uploadEvent.response = null;
            reportError(e);
        }

        // the request is over, answered or not: its connection is closed
        try {
            if (connection != null && connection.socket != null) {
                connection.socket.close();
            }
        } catch (IOException e) {
        }

        if (session.exitRequested) {
            notifyCanceled(uploadEvent);
        } else {
            notifyResult(uploadEvent);
        }

        stopUpload();
    }

    /**
     * Streams a file's content to output
     *
     */
    public final void writeFiles(Object[] list, OutputStream out) {
        // The loop stops as soon as session.running turns false. An IOException on one file is
        // reported and the loop goes on to the next file. An unreadable directory lists as null,
        // and prepareFiles left it out too.
        for (int i = 0; list != null && (i < list.length) && session.running; i++) {
            try {
                File file = (File) list[i];

                if (file.isDirectory()) {
                	writeFiles(file.listFiles(), out);
                } else {
                    if (!FileFilter.isAllowed(file)) {
                        continue;
                    }

                    // partIndex walks parts in step with prepareFiles, so a file skipped here must
                    // also have been skipped there, or its headers would precede the wrong
                    // content.
                    out.write((byte[]) parts.get(partIndex));
                    out.write(CRLF);                                          
                    uploadFile((File) list[i], out);
                    out.write(CRLF);
                    bytesUploaded += ((byte[]) parts.get(partIndex++)).length +
                        4;
                }
            } catch (SocketException e) {
                reportInterrupted(e);
            } catch (IOException e) {
                reportError(e);
            }
        }
    }

    /**
     * Writes the form fields for multipart/form-data upload requests.
     *
     */
    public final void writeTextFields() {
        Hashtable textFields = (Hashtable) params.getOption("textFields");

        if (textFields == null) {
            return;
        }

        String queueing = params.getSettingValue("queue");
		// When queueing is "yes" or "1" and no fields are present yet, the method waits 150 ms
		// before checking the table once more.
		if (textFields.isEmpty() && queueing != null
				&& (queueing.equals("yes") || queueing.equals("1"))) {
			try {
				Thread.sleep(150);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

        if (textFields.isEmpty()) {
            return;
        }

        String key;
        Enumeration keys = textFields.keys();

        // The loop reads an element before testing hasMoreElements; this is valid only because the
        // empty table has already returned.
        while (true) {
            key = (String) keys.nextElement();
            formFields.append(new StringBuffer().append("--").append(boundary)
                                      .append(new String(CRLF)).toString());
            formFields.append(new StringBuffer().append(
                                      "Content-Disposition: form-data; name=\"")
                                      .append(key).append("\"").toString());
            formFields.append(new String(CRLF));
            formFields.append(new String(CRLF));
            formFields.append((String) textFields.get(key));

            if (!keys.hasMoreElements()) {
                break;
            }

            // There is a CRLF between fields but none after the last one; uploadFiles supplies
            // that CRLF through writeLine.
            formFields.append(new String(CRLF));
        }
    }
}
