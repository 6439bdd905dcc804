-- 评教系统初始数据（MariaDB 10.11）
-- 启动时在schema.sql之后执行。所有行都带显式ID并使用 INSERT IGNORE，重复启动不会报错也不会覆盖已修改的数据

-- ==================== 模板角色（common.RoleEnum） ====================
-- 等级：20及以上视为管理员，系统管理员为101（角色可设等级为0-100）。创建子角色、分配角色都要求操作者等级严格高于目标角色等级
INSERT IGNORE INTO role (id, role_key, role_name, description, parent_id, level, evaluation_tasks, create_by, create_time, update_by, update_time) VALUES
    (1, 'STUDENT', '学生', '学生角色', NULL, 1, NULL, NULL, NOW(), NULL, NOW()),
    (2, 'TEACHER', '教师', '教师角色', NULL, 5, NULL, NULL, NOW(), NULL, NOW()),
    (3, 'LEADER', '督导负责人', '督导负责人角色', NULL, 15, NULL, NULL, NOW(), NULL, NOW()),
    (4, 'SUPERVISOR', '督导', '督导角色', NULL, 10, NULL, NULL, NOW(), NULL, NOW()),
    (5, 'ENTERPRISE', '校外合作企业', '校外合作企业角色', NULL, 1, NULL, NULL, NOW(), NULL, NOW()),
    (6, 'ADMIN', '系统管理员', '系统管理员角色', NULL, 101, NULL, NULL, NOW(), NULL, NOW());

-- ==================== 权限（common.PermissionEnum） ====================
INSERT IGNORE INTO permission (id, permission_key, permission_name, permission_text) VALUES
    (1, 'EVALUATION:UPLOAD_IMAGE', '图片评教', '允许使用图片评教方式'),
    (2, 'EVALUATION:ANONYMOUS', '匿名评价', '允许匿名提交文本评价'),
    (3, 'EVALUATION:NO_TIME_LIMIT', '评教时间限制豁免', '允许在课次结束后仍可评教，截止时间为学期末'),
    (4, 'GRADE:MANAGE', '管理评价等级', '允许新建/修改/删除评价等级'),
    (5, 'TEMPLATE:MANAGE', '管理评教模板', '允许新建/修改/删除评教问卷模版'),
    (6, 'STATISTICS:VIEW_COURSE', '课程评价查看', '允许查看其他教师课程的评教得分'),
    (7, 'STATISTICS:VIEW_UNIV_REPORT', '综合报表查看', '允许查看汇总分析报告'),
    (8, 'STATISTICS:VIEW_TEACHER_RANK', '教师排名查看', '允许查看所有教师的平均得分排名'),
    (9, 'STATISTICS:VIEW_COURSE_RANK', '课程排名查看', '允许查看所有课程的平均得分排名'),
    (10, 'STATISTICS:VIEW_UNFINISHED', '未完成评教查看', '允许查看未完成评教的人员名单'),
    (11, 'USER:VIEW', '查看用户详情', '允许查看其他用户的详细信息页面'),
    (12, 'USER:CREATE', '创建用户', '允许手动在系统中添加用户'),
    (13, 'USER:RESET_PASSWORD', '重置密码', '允许为其他用户重置密码'),
    (14, 'USER:RESET_WX', '重置微信', '允许为其他用户重置微信'),
    (15, 'USER:MANAGE_STATUS', '禁用账户', '允许禁用/恢复其他用户的账号'),
    (16, 'USER:EDIT_PROFILE', '修改用户信息', '允许修改用户的敏感信息（如所属院系）'),
    (17, 'ROLE:CREATE', '创建子角色', '允许继承模版角色，创建子角色'),
    (18, 'ROLE:DELETE', '删除子角色', '允许删除某个子角色'),
    (19, 'ROLE:ASSIGN', '分配角色', '允许修改某个用户的角色，不包含管理员角色'),
    (20, 'ROLE:ASSIGN_ADMIN', '分配管理员', '允许为其他用户添加管理员角色'),
    (21, 'ROLE:DEALLOCATE', '删除用户的已分配角色', '允许删除其他用户的已有角色，包括管理员角色'),
    (22, 'ROLE:MODIFY_PERMISSIONS', '修改角色权限', '允许修改角色的权限'),
    (23, 'ROLE:MODIFY_TASKS', '修改角色评教任务量', '允许修改角色的评教任务量'),
    (24, 'ROLE:MODIFY_TEMPLATE', '修改角色评教问卷模版', '允许修改角色的评教问卷模版'),
    (25, 'ROLE:MODIFY_LEVEL', '修改角色权限等级', '允许修改角色的权限等级'),
    (26, 'COURSE:MANAGE', '课程管理', '允许管理课程相关信息，包括创建、删除、编辑课程等'),
    (27, 'SYSTEM:CONFIG', '修改系统配置', '允许修改系统配置项'),
    (28, 'SYSTEM:SEMESTER', '管理校历作息', '允许对学期校历、作息时间表进行增删改、启用操作'),
    (29, 'SYSTEM:MESSAGE', '发布系统通知', '允许发布系统通知消息');

-- ==================== 角色权限 ====================
-- 管理员拥有全部权限，其余模板角色与AdminServiceImpl中按模板角色给出的默认权限集合一致，企业角色无权限
INSERT IGNORE INTO role_permission (id, role_id, permission_id, create_by, create_time, update_by, update_time) VALUES
    (1, 6, 1, NULL, NOW(), NULL, NOW()),
    (2, 6, 2, NULL, NOW(), NULL, NOW()),
    (3, 6, 3, NULL, NOW(), NULL, NOW()),
    (4, 6, 4, NULL, NOW(), NULL, NOW()),
    (5, 6, 5, NULL, NOW(), NULL, NOW()),
    (6, 6, 6, NULL, NOW(), NULL, NOW()),
    (7, 6, 7, NULL, NOW(), NULL, NOW()),
    (8, 6, 8, NULL, NOW(), NULL, NOW()),
    (9, 6, 9, NULL, NOW(), NULL, NOW()),
    (10, 6, 10, NULL, NOW(), NULL, NOW()),
    (11, 6, 11, NULL, NOW(), NULL, NOW()),
    (12, 6, 12, NULL, NOW(), NULL, NOW()),
    (13, 6, 13, NULL, NOW(), NULL, NOW()),
    (14, 6, 14, NULL, NOW(), NULL, NOW()),
    (15, 6, 15, NULL, NOW(), NULL, NOW()),
    (16, 6, 16, NULL, NOW(), NULL, NOW()),
    (17, 6, 17, NULL, NOW(), NULL, NOW()),
    (18, 6, 18, NULL, NOW(), NULL, NOW()),
    (19, 6, 19, NULL, NOW(), NULL, NOW()),
    (20, 6, 20, NULL, NOW(), NULL, NOW()),
    (21, 6, 21, NULL, NOW(), NULL, NOW()),
    (22, 6, 22, NULL, NOW(), NULL, NOW()),
    (23, 6, 23, NULL, NOW(), NULL, NOW()),
    (24, 6, 24, NULL, NOW(), NULL, NOW()),
    (25, 6, 25, NULL, NOW(), NULL, NOW()),
    (26, 6, 26, NULL, NOW(), NULL, NOW()),
    (27, 6, 27, NULL, NOW(), NULL, NOW()),
    (28, 6, 28, NULL, NOW(), NULL, NOW()),
    (29, 6, 29, NULL, NOW(), NULL, NOW()),
    (101, 1, 2, NULL, NOW(), NULL, NOW()),
    (201, 2, 1, NULL, NOW(), NULL, NOW()),
    (202, 2, 2, NULL, NOW(), NULL, NOW()),
    (203, 2, 6, NULL, NOW(), NULL, NOW()),
    (204, 2, 7, NULL, NOW(), NULL, NOW()),
    (205, 2, 8, NULL, NOW(), NULL, NOW()),
    (206, 2, 9, NULL, NOW(), NULL, NOW()),
    (301, 3, 1, NULL, NOW(), NULL, NOW()),
    (302, 3, 2, NULL, NOW(), NULL, NOW()),
    (303, 3, 6, NULL, NOW(), NULL, NOW()),
    (304, 3, 7, NULL, NOW(), NULL, NOW()),
    (305, 3, 8, NULL, NOW(), NULL, NOW()),
    (306, 3, 9, NULL, NOW(), NULL, NOW()),
    (307, 3, 10, NULL, NOW(), NULL, NOW()),
    (308, 3, 11, NULL, NOW(), NULL, NOW()),
    (401, 4, 1, NULL, NOW(), NULL, NOW()),
    (402, 4, 2, NULL, NOW(), NULL, NOW()),
    (403, 4, 6, NULL, NOW(), NULL, NOW()),
    (404, 4, 7, NULL, NOW(), NULL, NOW()),
    (405, 4, 8, NULL, NOW(), NULL, NOW()),
    (406, 4, 9, NULL, NOW(), NULL, NOW()),
    (407, 4, 10, NULL, NOW(), NULL, NOW());

-- ==================== 系统配置（代码按键读取的配置项） ====================
INSERT IGNORE INTO system_config (id, config_key, config_value, description) VALUES
    (1, 'evaluation.weight.student', '40', '学生评教权重（百分比），与教师、督导、领导权重之和为100'),
    (2, 'evaluation.weight.teacher', '20', '教师评教权重（百分比）'),
    (3, 'evaluation.weight.supervisor', '20', '督导评教权重（百分比）'),
    (4, 'evaluation.weight.leader', '20', '领导评教权重（百分比）'),
    (5, 'evaluation.weight.enterprise', '10', '校企协同负责人评价权重（百分比，0-100）'),
    (6, 'evaluation.timer', '24', '评教分数统计表更新间隔（小时）'),
    (7, 'evaluation.student.start_time', '2025-01-01', '学生评教开始日期（yyyy-MM-dd）'),
    (8, 'evaluation.student.end_time', '2099-12-31', '学生评教结束日期（yyyy-MM-dd）'),
    (9, 'required.image.classroom', 'false', '评教时是否必须上传课堂现场照片'),
    (10, 'required.appointment', 'false', '听课是否必须预约'),
    (11, 'reminder.title', '评教提醒', '未完成评教提醒的标题'),
    (12, 'reminder.content', '请及时完成评教任务', '未完成评教提醒的内容'),
    (13, 'reminder.sender_name', '系统', '未完成评教提醒的发送者名称'),
    (14, 'reminder.interval', '1440', '同一用户两次评教提醒的最小间隔（秒）'),
    (15, 'message.update_password', 'true', '使用初始密码登录时是否发送修改密码提醒'),
    (16, 'message.student.course_begin', 'false', '是否在课程评教开始时通知学生'),
    (17, 'message.student.course_end', 'false', '是否在课程评教结束前提醒学生'),
    (18, 'time.message.course_end', '7', '评教结束提醒提前天数'),
    (19, 'admin.assign.peerlevel', 'false', '管理员是否可以分配与自己同级的权限范围');

-- ==================== 校区与默认课程类型 ====================
-- 程序不新建校区：两种课程导入都要求至少有一个校区，课程学院对应表导入把课程放到第一个校区，作息表按校区名称启用
INSERT IGNORE INTO campus (id, campus_name, active_schedules_id) VALUES
    (1, '主校区', NULL);

-- ID为1的课程类型是默认类型（不可删除，课表导入要求其存在，课程学院对应表导入的新课程取此类型）
INSERT IGNORE INTO course_type (id, type_name) VALUES
    (1, '默认课程类型');

-- ==================== 系统消息 ====================
-- ID为1的消息是修改初始密码提醒（PasswordChangeMessageServiceImpl按此ID发送）
INSERT IGNORE INTO message (id, title, content, type, sender_id, sender_name, is_deleted, create_time, update_time) VALUES
    (1, '请修改初始密码', '您当前使用的是初始密码，为了账号安全，请尽快修改密码。', 'SYSTEM', NULL, '系统通知', 0, NOW(), NOW());

-- ==================== 初始管理员账号 ====================
-- 用户名 admin，密码 Admin@123456（Argon2，由项目的PasswordEncoder生成）
-- 登录与角色校验按 user_role_scope 匹配角色
INSERT IGNORE INTO `user` (id, username, password, full_name, email, phone, wx_openid, college_id, department_id, status, is_temp_open, create_by, create_time, update_by, update_time) VALUES
    (1, 'admin', '$argon2id$v=19$m=16384,t=2,p=1$RhktJrpxJsfTxqLSaGB0bA$9YY0SbLRa47XTbFLMqG1IWhCPc1kP9+li0NeGoh5ClM', '系统管理员', NULL, NULL, NULL, NULL, NULL, 1, 0, NULL, NOW(), NULL, NOW());

INSERT IGNORE INTO user_role (id, user_id, role_id, create_by, create_time, update_by, update_time) VALUES
    (1, 1, 6, NULL, NOW(), NULL, NOW());

-- 学院、系均为NULL表示全校范围
INSERT IGNORE INTO user_role_scope (id, user_id, role_id, college_id, department_id, create_by, create_time, update_by, update_time) VALUES
    (1, 1, 6, NULL, NULL, NULL, NOW(), NULL, NOW());

INSERT IGNORE INTO user_profile_admin (user_id, gender) VALUES
    (1, NULL);
