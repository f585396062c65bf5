-- The reconciliation service's own tables (task entries and their rule details).
-- fstatus: WAIT, DOING, FINISHED or ERROR. fresult: result code of the plan entry.
create table if not exists t_frm_task_entry (
    fentryid bigint primary key,
    fid bigint not null default 0,
    fplanentryid bigint not null default 0,
    fstatus varchar(20),
    fresult varchar(50),
    ferror varchar(4000),
    fentrybegin timestamp,
    fentryend timestamp
);
create table if not exists t_frm_task_detail (
    fdetailid bigint primary key,
    fentryid bigint not null default 0,
    fruleentryid bigint not null default 0,
    fstatus varchar(20),
    fcachedid varchar(100),
    fdatasize int not null default 0,
    fdetailbegin timestamp,
    fdetailend timestamp
);
