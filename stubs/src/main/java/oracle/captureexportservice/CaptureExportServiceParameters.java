/*
 * Stands in for oracle.captureexportservice.CaptureExportServiceParameters: the options of one
 * document export. Numeric options left unset are 0, which means "not set": no JPEG quality, no
 * page range, default resolution. The format is an output format name (FI_TIFF, FI_JPEG, FI_GIF,
 * FI_PNG, FI_BMP); the TIFF bit depth is 1 (black and white), 8 (gray) or anything else for RGB;
 * the paper size is A1, A2, A3, A4, LETTER, LEGAL or LEDGER, or empty for the original size.
 */
package oracle.captureexportservice;

public class CaptureExportServiceParameters {

    private String inputFilename;
    private String outputPath;
    private String format;
    private int jpegQuality;
    private int tiffBitDepth;
    private int startPage;
    private int endPage;
    private boolean pageCount;
    private String listFilename;
    private int dpi;
    private String paperSize;

    public String getInputFilename() {
        return inputFilename;
    }

    public void setInputFilename(String inputFilename) {
        this.inputFilename = inputFilename;
    }

    /**
     * @return the file of the first page; later pages are written next to it
     */
    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public int getTiffBitDepth() {
        return tiffBitDepth;
    }

    public void setTiffBitDepth(int tiffBitDepth) {
        this.tiffBitDepth = tiffBitDepth;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    /**
     * @return true when only the pages are to be counted
     */
    public boolean isPageCount() {
        return pageCount;
    }

    public void setPageCount(boolean pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * @return the file that receives the list of exported files, or null for none
     */
    public String getListFilename() {
        return listFilename;
    }

    public void setListFilename(String listFilename) {
        this.listFilename = listFilename;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public String getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(String paperSize) {
        this.paperSize = paperSize;
    }
}
