package com.calmevo.gpd;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

// PDF post-processing with iText 5 (also used by the CLI, where Utils.logger and GPD are not set up).
final class PDF {
    // Embeds the files, named by their file names, as document attachments into the PDF, saved in place.
    static void attachFiles(Path pdf, List<Path> files) throws IOException {
        // Read fully into memory first, because the same file is overwritten below.
        PdfReader reader = new PdfReader(Files.readAllBytes(pdf));
        // The PDF is written only after the stamper closes without error, so a failure leaves it
        // untouched.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            PdfStamper stamper = new PdfStamper(reader, out);
            for (Path f : files) {
                String name = f.getFileName().toString();
                // A null byte array makes iText read the attachment from the file path.
                stamper.addFileAttachment(name, null, f.toString(), name);
            }
            stamper.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
        Files.write(pdf, out.toByteArray());
    }
}
