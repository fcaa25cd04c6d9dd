/*
 * Exports one local exam and reports progress through MTOLongTask. It loads the exam from the
 * store and writes its sheet into a new .xls in the export folder. If the exam names media, it
 * copies that .xls and each media file into a .zip and then removes the loose .xls. Every failure
 * and every stop returns through errors.fail. exportedPath is set only when the export succeeds.
 */
package com.quasavo.mtestm.common;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What MTOExportExamTask's handle stands for: the export of one local exam to <title>.xls in the export
 * folder, or to <title>.zip (the .xls and the exam's media files) when the exam names media.
 */
final class MTOExportWork extends MTOLongTask {
    final MTOLocalStore store;
    final File folder;
    final String language;
    /**
     * Volatile, so a thread other than the one exporting reads the latest values, and exportedPath
     * stays "" until a path is written.
     */
    volatile String examId = "";
    volatile String exportedPath = "";

    MTOExportWork(MTOLocalStore store, String folder, String language) {
        this.store = store;
        this.folder = new File(folder);
        this.language = language == null ? "" : language;
    }

    /**
     * The work is found again by the handle it was registered under in MTOHandleRegistry.
     */
    static MTOExportWork of(long taskHandle) {
        return MTOHandleRegistry.get(taskHandle);
    }

    int export(String examId) {
        this.examId = examId;
        JSONObject exam = MTOExamStore.exam(store, examId);
        if (exam == null)
            return errors.fail(-1, 0, "");
        String title = exam.optString("title");
        // An empty title becomes "exam" for the file name, and the name is passed through
        // getLegalFileName before .xls or .zip is added.
        String name = MTODataConverter.getLegalFileName(title.isEmpty() ? "exam" : title);
        Set<String> media = MTOExamSheet.mediaNames(exam);
        // The total is one step for the .xls plus one per media name. With 3 media files the
        // progress goes 0/4, then 1/4 after the sheet, then 2/4 to 4/4.
        setProgress(0, media.size() + 1);
        folder.mkdirs();
        File xls = new File(folder, name + ".xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(xls)) {
            // A sheet needs a non-empty name, so an empty title uses "Sheet1". Otherwise POI's
            // createSafeSheetName shortens the title and replaces characters that sheet names may
            // not contain.
            MTOExamSheet.write(workbook.createSheet(title.isEmpty() ? "Sheet1" : WorkbookUtil.createSafeSheetName(title)),
                    exam, language);
            workbook.write(out);
        } catch (IOException | RuntimeException e) {
            return errors.fail(-1, 0, "");
        }
        setProgress(1, media.size() + 1);
        if (media.isEmpty()) {
            exportedPath = xls.getPath();
            return 0;
        }
        File zip = new File(folder, name + ".zip");
        File mediaFolder = MTOExamStore.mediaFolder(store, examId);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(xls.getName()));
            Files.copy(xls.toPath(), out);
            int done = 1;
            for (String fileName : media) {
                // A stop is checked before each media file, and it returns before the .xls is
                // deleted.
                if (stopped())
                    return errors.fail(-1, 0, "");
                File file = new File(mediaFolder, fileName);
                // A named media file that is missing from the media folder is left out of the zip,
                // but it still counts as a progress step.
                if (file.isFile()) {
                    out.putNextEntry(new ZipEntry(fileName));
                    Files.copy(file.toPath(), out);
                }
                setProgress(++done, media.size() + 1);
            }
        } catch (IOException e) {
            return errors.fail(-1, 0, "");
        }
        // The .xls is removed only after the zip has been written in full.
        xls.delete();
        exportedPath = zip.getPath();
        return 0;
    }
}
