/*
 * Field holder that DapCache fills from one dap_bookconfig row; all four fields are public and
 * mutable.
 */
package kd.fi.frm.common.util;

/**
 * 应用账簿配置：业务账簿（或业务组织）与核算账簿的对应表，及业务账簿实体的组织、账簿类型字段
 */
public class AppBookConfig {

    /** 对应表：fid 为业务账簿（或业务组织）id，facctbookid 为核算账簿id */
    public String acctBookEnryTableName;
    public String bookEntity;
    public String bookEntityOrgField;
    public String bookEntityTypeField;
}
