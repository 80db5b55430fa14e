/*
 * Stand-in for oracle.as.t2p.sdk.model.interfaces.FMWT2PCopyConfig, the base class of a
 * component's plug-in for the test-to-production configuration copy. The framework validates the
 * source, asks the plug-in for its movable components (the move plan) and then lets it finish; a
 * plug-in keeps files in the copy's repository, a folder the framework sets, under a key naming the
 * component (one subfolder per key).
 */
package oracle.as.t2p.sdk.model.interfaces;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;

public abstract class FMWT2PCopyConfig {

    private File repository;

    public void setRepository(File repository) {
        this.repository = repository;
    }

    public abstract void doCopyConfigValidation(FMWT2PCopyBean fmwT2PCopyBean) throws FMWT2PCopyConfigException;

    public abstract List<MovableComponent> doCopyConfig(FMWT2PCopyBean fmwT2PCopyBean) throws FMWT2PCopyConfigException;

    public abstract void doPostCopyConfig(FMWT2PCopyBean fmwT2PCopyBean);

    /**
     * Copies the file into the repository as key/file name, replacing an earlier copy.
     */
    protected void addFileToRepository(String filePath, String key) throws IOException {
        File source = new File(filePath);
        File folder = new File(repository, key);
        folder.mkdirs();
        Files.copy(source.toPath(), new File(folder, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
