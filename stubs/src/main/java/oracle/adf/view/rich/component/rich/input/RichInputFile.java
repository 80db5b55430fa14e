/*
 * Stand-in for oracle.adf.view.rich.component.rich.input.RichInputFile: a file upload field, here
 * the plain JSF file input so the standard renderer draws it (its form needs
 * enctype="multipart/form-data"). Its value is the uploaded file as Trinidad's UploadedFile over the
 * request part, or null when no file was chosen.
 */
package oracle.adf.view.rich.component.rich.input;

import java.io.IOException;
import java.io.InputStream;

import javax.faces.component.html.HtmlInputFile;
import javax.faces.context.FacesContext;
import javax.servlet.http.Part;

import org.apache.myfaces.trinidad.model.UploadedFile;

public class RichInputFile extends HtmlInputFile {

    @Override
    protected Object getConvertedValue(FacesContext context, Object submittedValue) {
        if (!(submittedValue instanceof Part)) {
            return null;
        }
        final Part part = (Part)submittedValue;
        if (part.getSubmittedFileName() == null || part.getSubmittedFileName().isEmpty()) {
            return null;
        }
        return new UploadedFile() {
            @Override
            public String getFilename() {
                return part.getSubmittedFileName();
            }

            @Override
            public String getContentType() {
                return part.getContentType();
            }

            @Override
            public long getLength() {
                return part.getSize();
            }

            @Override
            public Object getOpaqueData() {
                return part;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return part.getInputStream();
            }

            @Override
            public void dispose() {
            }
        };
    }
}
