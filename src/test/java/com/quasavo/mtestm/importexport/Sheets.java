/*
 * Builds exam files for the import tests with Apache POI. workbook turns each String[][] into a
 * sheet named Sheet1, Sheet2 and so on, each inner array becoming a row of string cells, and picks
 * the format from the file name. zip packs a workbook and small named media files under an "exam/"
 * folder. BIOLOGY is the shared six-question, two-section fixture.
 */
package com.quasavo.mtestm.importexport;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small exam workbooks written by the tests (one String[][] of rows per sheet). */
final class Sheets {
    /**
     * Rows are read by their first cell. Title and Duration are settings, and the header row is
     * followed by question rows (type, question, answer, score, explanation, then options from
     * column 5). Section rows open sections, and the Matching row gives the right-hand items of
     * the matching question above it. Answer letters pick options from A, so "AC" means the first
     * and third.
     */
    static final String[][] BIOLOGY = {
            {"Title", "Biology"},
            {"Duration", "30"},
            {"Type", "Question", "Answer", "Score", "Explanation", "Options"},
            {"Section", "Part one"},
            {"1", "Which is an organelle?", "B", "2", "Mitochondria are organelles.", "Atom", "Mitochondrion", "Planet"},
            {"2", "Which are mammals?", "AC", "4", "", "Whale", "Shark", "Bat"},
            {"4", "DNA is a double helix.", "T", "1"},
            {"Section", "Part two"},
            {"3", "Water boils at ___ and freezes at ___ degrees.", "100||0", "2"},
            {"5", "Match the organ to its system.", "BA", "2", "", "Heart", "Lung"},
            {"Matching", "", "", "", "", "Respiratory", "Circulatory"},
            {"7", "Describe photosynthesis.", "", "5"},
    };

    static File workbook(File file, String[][]... sheets) throws IOException {
        // Only a name ending in ".xlsx" gets XSSF; any other name, .xls included, gets HSSF. The
        // workbook is written before both resources close.
        try (Workbook workbook = file.getName().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
             OutputStream out = new FileOutputStream(file)) {
            for (int s = 0; s < sheets.length; s++) {
                // The tests depend on these names, for example expecting "Sheet3" at result index
                // 1.
                Sheet sheet = workbook.createSheet("Sheet" + (s + 1));
                for (int r = 0; r < sheets[s].length; r++) {
                    Row row = sheet.createRow(r);
                    // Rows may have different lengths, and every cell is stored as a string,
                    // numbers such as "30" included.
                    for (int c = 0; c < sheets[s][r].length; c++)
                        row.createCell(c).setCellValue(sheets[s][r][c]);
                }
            }
            workbook.write(out);
        }
        return file;
    }

    /** A zip of a workbook and named media files (content = the name). */
    static File zip(File file, File workbook, String... media) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Every entry, workbook and media alike, sits under "exam/".
            out.putNextEntry(new ZipEntry("exam/" + workbook.getName()));
            out.write(java.nio.file.Files.readAllBytes(workbook.toPath()));
            for (String name : media) {
                out.putNextEntry(new ZipEntry("exam/" + name));
                // Each media file's content is its own name, so it is never empty.
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
