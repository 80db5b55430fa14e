/*
 * Stand-in for oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean, what the copy framework hands each
 * component's copy plug-in: here, the copy arguments.
 */
package oracle.as.t2p.sdk.model.bean;

public class FMWT2PCopyBean {

    private final CopyArgumentBean copyArgumentBean;

    public FMWT2PCopyBean(CopyArgumentBean copyArgumentBean) {
        this.copyArgumentBean = copyArgumentBean;
    }

    public CopyArgumentBean getCopyArgumentBean() {
        return copyArgumentBean;
    }
}
