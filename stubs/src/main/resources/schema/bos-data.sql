-- Stand-in for the Kingdee Cosmic platform: its preset data (the current user, the sample bill's business object,
-- the module's scheduled task definition, job and schedule as the module deploys them).
MERGE INTO t_sec_user (fid, fnumber, fname) KEY (fid) VALUES (1, 'administrator', '管理员');
MERGE INTO t_meta_entityobject (fnumber, fname) KEY (fnumber) VALUES ('demo_contract', '合同');
MERGE INTO t_sch_taskdefine (fid, fname, fclassname) KEY (fid) VALUES ('2LEAXWCCA/7Z', '差异分析后台自动更新任务结果', 'kd.ai.cvp.task.TdaScheduledTask');
MERGE INTO t_sch_job (fid, fname, fstatus) KEY (fid) VALUES ('2LI/0HP0E032', '差异分析后台自动更新任务结果作业', '0');
MERGE INTO t_sch_schedule (fid, fname, fstatus) KEY (fid) VALUES ('2LI3EN3FTJGW', '差异分析后台自动更新任务结果计划', '0');
