/*
 * The ImageFileExtractor the import manager uses for one source file: wrapFile takes the JPEG
 * quality, the downsampling and the logger from the import context, and, when the context names
 * the last image stored of a multi-image file by an interrupted import, starts the iteration after
 * that image. The wrapper is handed to ImportManagerListener.importFile, whose getCurrentFileIndex
 * and getNumImages tell which image was just stored. cleanUp deletes the files it extracted and
 * leaves the source file alone.
 */
package oracle.odc.importmanager;

import java.io.File;
import java.io.IOException;

import oracle.odc.exception.ImageFormatException;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.util.ImageFileExtractor;

public class ImportFileWrapper extends ImageFileExtractor {

	/**
	 * Wraps the source file with the settings of the context's import job.
	 *
	 * @param sourceFile source file
	 * @param preserveImageFiles true to keep the source file as is instead of extracting its pages
	 * @param removeBlankImages true to measure pages for blank removal
	 * @param ctx the import context; its lastMultiPageTiffNumber, when 0 or more, is the index of
	 *        the last image already stored, and the iteration resumes with the next one
	 * @throws IOException
	 * @throws ImageFormatException
	 */
	public void wrapFile(File sourceFile, boolean preserveImageFiles, boolean removeBlankImages,
			ImportProcessorContext ctx) throws IOException, ImageFormatException {
		ImportJob job = ctx.getImportJob();
		setLogger(ctx.getLogger());
		setJpegQuality(job.getJpegQuality());
		setDownsampleMethod(job.getImageDownsample());

		wrapFile(sourceFile, preserveImageFiles, removeBlankImages);

		Integer lastImage = ctx.getLastMultiPageTiffNumber();
		if (lastImage != null && lastImage.intValue() >= 0) {
			setCurrentFileIndex(lastImage);
		}
	}

	/**
	 * Closes the source file and deletes the files extracted from it.
	 */
	public void cleanUp() throws IOException {
		close(true);
	}
}
