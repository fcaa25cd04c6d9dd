/*
 * Keeps one in-memory .xls workbook in static fields across three calls. create starts a fresh
 * workbook with one sheet and remembers the target path. addRow appends a row after the rows
 * already made. close writes the workbook to that path and clears it. The three methods are
 * synchronized on the class, and addRow and close return -1 when no workbook is open.
 */
package com.quasavo.mtestm.common;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The .xls result sheet that EM.localExcelFileCreate opens, localExcelFileAddRow fills row by row and
 * localExcelFileClose writes to its path. One sheet is open at a time.
 */
final class MTOExcelFile {
    private static HSSFWorkbook workbook;
    private static Sheet sheet;
    private static String path;

    private MTOExcelFile() {
    }

    static synchronized int create(String filePath) {
        // Calling create again drops any workbook not yet closed without writing it.
        workbook = new HSSFWorkbook();
        sheet = workbook.createSheet("Sheet1");
        path = filePath;
        return 0;
    }

    static synchronized int addRow(String[] cells) {
        if (sheet == null)
            return -1;
        // The physical row count is used as the next index, which holds because rows are only
        // appended from 0 with no gaps.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int c = 0; c < cells.length; c++)
            row.createCell(c).setCellValue(cells[c] == null ? "" : cells[c]);
        return 0;
    }

    static synchronized int close() {
        if (workbook == null)
            return -1;
        try (OutputStream out = new FileOutputStream(path)) {
            workbook.write(out);
            workbook.close();
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            // The state is cleared even when the write fails, so a failed close cannot be retried.
            workbook = null;
            sheet = null;
        }
    }
}
