package kd.fi.ar.opplugin;

import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * 应收操作插件基类
 */
public abstract class ArBaseOp extends ArapBaseOp {
}
