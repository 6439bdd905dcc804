-- 评教系统数据库结构（MariaDB 10.11）
-- 每个表对应dao包中的一个实体类，字段名为实体属性的下划线形式
-- 启动时执行，只用 CREATE TABLE IF NOT EXISTS，可重复执行

-- ==================== 用户与权限 ====================

CREATE TABLE IF NOT EXISTS `user` (
    id              BIGINT       NOT NULL AUTO_INCREMENT COMMENT '用户ID',
    username        VARCHAR(64)  NOT NULL COMMENT '用户名（学号/工号）',
    password        VARCHAR(255)          DEFAULT NULL COMMENT '密码（Argon2加密）',
    full_name       VARCHAR(100)          DEFAULT NULL COMMENT '姓名',
    email           VARCHAR(255)          DEFAULT NULL COMMENT '邮箱',
    phone           VARCHAR(32)           DEFAULT NULL COMMENT '手机号',
    wx_openid       VARCHAR(128)          DEFAULT NULL COMMENT '微信openid',
    college_id      BIGINT                DEFAULT NULL COMMENT '所属学院ID',
    department_id   BIGINT                DEFAULT NULL COMMENT '所属系ID',
    status          TINYINT      NOT NULL DEFAULT 1 COMMENT '账号状态：1启用，0禁用',
    is_temp_open    TINYINT(1)   NOT NULL DEFAULT 0 COMMENT '是否临时开放评教',
    create_by       BIGINT                DEFAULT NULL,
    create_time     DATETIME              DEFAULT CURRENT_TIMESTAMP,
    update_by       BIGINT                DEFAULT NULL,
    update_time     DATETIME              DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_user_username (username),
    UNIQUE KEY uk_user_wx_openid (wx_openid),
    KEY idx_user_college (college_id),
    KEY idx_user_department (department_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='用户表';

CREATE TABLE IF NOT EXISTS role (
    id                BIGINT       NOT NULL AUTO_INCREMENT COMMENT '角色ID',
    role_key          VARCHAR(64)  NOT NULL COMMENT '角色标识',
    role_name         VARCHAR(100) NOT NULL COMMENT '角色名称',
    description       VARCHAR(255)          DEFAULT NULL COMMENT '角色描述',
    parent_id         BIGINT                DEFAULT NULL COMMENT '父角色（模板角色）ID，模板角色为NULL',
    level             INT                   DEFAULT 0 COMMENT '角色等级，20及以上为管理员',
    evaluation_tasks  INT                   DEFAULT NULL COMMENT '评教任务量',
    create_by         BIGINT                DEFAULT NULL,
    create_time       DATETIME              DEFAULT CURRENT_TIMESTAMP,
    update_by         BIGINT                DEFAULT NULL,
    update_time       DATETIME              DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_role_role_key (role_key),
    KEY idx_role_parent (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='角色表';

CREATE TABLE IF NOT EXISTS permission (
    id               BIGINT       NOT NULL AUTO_INCREMENT COMMENT '权限ID',
    permission_key   VARCHAR(64)  NOT NULL COMMENT '权限标识，形如 GROUP:ACTION',
    permission_name  VARCHAR(100) NOT NULL COMMENT '权限名称',
    permission_text  VARCHAR(255)          DEFAULT NULL COMMENT '权限说明',
    PRIMARY KEY (id),
    UNIQUE KEY uk_permission_key (permission_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='权限表';

CREATE TABLE IF NOT EXISTS role_permission (
    id             BIGINT   NOT NULL AUTO_INCREMENT,
    role_id        BIGINT   NOT NULL COMMENT '角色ID',
    permission_id  BIGINT   NOT NULL COMMENT '权限ID',
    create_by      BIGINT            DEFAULT NULL,
    create_time    DATETIME          DEFAULT CURRENT_TIMESTAMP,
    update_by      BIGINT            DEFAULT NULL,
    update_time    DATETIME          DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_role_permission (role_id, permission_id),
    KEY idx_role_permission_permission (permission_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='角色权限关联表';

CREATE TABLE IF NOT EXISTS user_role (
    id           BIGINT   NOT NULL AUTO_INCREMENT,
    user_id      BIGINT   NOT NULL COMMENT '用户ID',
    role_id      BIGINT   NOT NULL COMMENT '角色ID',
    create_by    BIGINT            DEFAULT NULL,
    create_time  DATETIME          DEFAULT CURRENT_TIMESTAMP,
    update_by    BIGINT            DEFAULT NULL,
    update_time  DATETIME          DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_user_role (user_id, role_id),
    KEY idx_user_role_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='用户角色关联表';

CREATE TABLE IF NOT EXISTS user_role_scope (
    id             BIGINT   NOT NULL AUTO_INCREMENT,
    user_id        BIGINT   NOT NULL COMMENT '用户ID',
    role_id        BIGINT   NOT NULL COMMENT '角色ID',
    college_id     BIGINT            DEFAULT NULL COMMENT '学院ID，NULL表示全校',
    department_id  BIGINT            DEFAULT NULL COMMENT '系ID，NULL表示全学院',
    create_by      BIGINT            DEFAULT NULL,
    create_time    DATETIME          DEFAULT CURRENT_TIMESTAMP,
    update_by      BIGINT            DEFAULT NULL,
    update_time    DATETIME          DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_user_role_scope_user_role (user_id, role_id),
    KEY idx_user_role_scope_role (role_id),
    KEY idx_user_role_scope_college (college_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='用户角色管辖范围表';

CREATE TABLE IF NOT EXISTS user_refresh_token (
    id           BIGINT        NOT NULL AUTO_INCREMENT,
    user_id      BIGINT        NOT NULL COMMENT '用户ID',
    token        VARCHAR(700)  NOT NULL COMMENT '刷新令牌',
    expiry_date  DATETIME      NOT NULL COMMENT '过期时间',
    create_time  DATETIME               DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_user_refresh_token (token),
    KEY idx_user_refresh_token_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='用户刷新令牌表';

CREATE TABLE IF NOT EXISTS user_profile_admin (
    user_id  BIGINT       NOT NULL COMMENT '用户ID',
    gender   VARCHAR(16)           DEFAULT NULL COMMENT '性别',
    PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='管理员画像表';

CREATE TABLE IF NOT EXISTS user_profile_staff (
    user_id    BIGINT        NOT NULL COMMENT '用户ID',
    gender     VARCHAR(16)            DEFAULT NULL COMMENT '性别',
    title      VARCHAR(100)           DEFAULT NULL COMMENT '职称',
    staff_url  VARCHAR(512)           DEFAULT NULL COMMENT '教师主页链接',
    PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='教职工画像表';

CREATE TABLE IF NOT EXISTS user_profile_student (
    user_id     BIGINT        NOT NULL COMMENT '用户ID',
    gender      VARCHAR(16)            DEFAULT NULL COMMENT '性别',
    class_name  VARCHAR(100)           DEFAULT NULL COMMENT '班级',
    grade       VARCHAR(32)            DEFAULT NULL COMMENT '年级',
    PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='学生画像表';

CREATE TABLE IF NOT EXISTS user_profile_enterprise (
    user_id             BIGINT        NOT NULL COMMENT '用户ID',
    enterprise_profile  TEXT                   DEFAULT NULL COMMENT '企业简介',
    enterprise_url      VARCHAR(512)           DEFAULT NULL COMMENT '企业网址',
    PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='企业画像表';

-- ==================== 系统配置与消息 ====================

CREATE TABLE IF NOT EXISTS system_config (
    id            BIGINT        NOT NULL AUTO_INCREMENT COMMENT '配置ID',
    config_key    VARCHAR(100)  NOT NULL COMMENT '配置键',
    config_value  TEXT                   DEFAULT NULL COMMENT '配置值',
    description   VARCHAR(255)           DEFAULT NULL COMMENT '配置说明',
    PRIMARY KEY (id),
    UNIQUE KEY uk_system_config_key (config_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='系统配置表';

CREATE TABLE IF NOT EXISTS message (
    id           BIGINT        NOT NULL AUTO_INCREMENT COMMENT '消息ID',
    title        VARCHAR(255)           DEFAULT NULL COMMENT '消息标题',
    content      TEXT                   DEFAULT NULL COMMENT '消息内容',
    type         VARCHAR(32)            DEFAULT NULL COMMENT '消息类型：SYSTEM/ANNOUNCEMENT/REMINDER',
    sender_id    BIGINT                 DEFAULT NULL COMMENT '发送者用户ID，系统通知为NULL',
    sender_name  VARCHAR(100)           DEFAULT NULL COMMENT '发送者名称',
    is_deleted   TINYINT       NOT NULL DEFAULT 0 COMMENT '是否已删除：1已删除，0未删除',
    create_time  DATETIME               DEFAULT CURRENT_TIMESTAMP,
    update_time  DATETIME               DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_message_type (type),
    KEY idx_message_sender (sender_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='消息表';

CREATE TABLE IF NOT EXISTS user_message (
    id           BIGINT   NOT NULL AUTO_INCREMENT COMMENT '用户消息ID',
    user_id      BIGINT   NOT NULL COMMENT '接收用户ID',
    message_id   BIGINT   NOT NULL COMMENT '消息ID',
    is_read      TINYINT  NOT NULL DEFAULT 0 COMMENT '是否已读：1已读，0未读',
    is_deleted   TINYINT  NOT NULL DEFAULT 0 COMMENT '是否已删除：1已删除，0未删除',
    create_time  DATETIME          DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_user_message_user (user_id),
    KEY idx_user_message_message (message_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='用户消息关联表';

-- ==================== 院系、校区、学期与作息 ====================

CREATE TABLE IF NOT EXISTS college (
    id            BIGINT        NOT NULL AUTO_INCREMENT COMMENT '学院ID',
    college_num   VARCHAR(64)            DEFAULT NULL COMMENT '学院编号',
    college_name  VARCHAR(100)  NOT NULL COMMENT '学院名称',
    PRIMARY KEY (id),
    UNIQUE KEY uk_college_num (college_num),
    KEY idx_college_name (college_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='学院表';

CREATE TABLE IF NOT EXISTS department (
    id               BIGINT        NOT NULL AUTO_INCREMENT COMMENT '学部学院ID',
    department_num   VARCHAR(64)            DEFAULT NULL COMMENT '学部学院编码',
    department_name  VARCHAR(100)  NOT NULL COMMENT '学部学院名称',
    parent_id        BIGINT                 DEFAULT NULL COMMENT '父ID（所属学院）',
    PRIMARY KEY (id),
    UNIQUE KEY uk_department_num (department_num),
    KEY idx_department_parent (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='学部学院表';

CREATE TABLE IF NOT EXISTS campus (
    id                   BIGINT        NOT NULL AUTO_INCREMENT COMMENT '校区ID',
    campus_name          VARCHAR(100)  NOT NULL COMMENT '校区名称',
    active_schedules_id  BIGINT                 DEFAULT NULL COMMENT '当前学年周次安排ID',
    PRIMARY KEY (id),
    UNIQUE KEY uk_campus_name (campus_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='校区表';

CREATE TABLE IF NOT EXISTS academic_semesters (
    id             BIGINT        NOT NULL AUTO_INCREMENT COMMENT '学期ID',
    semester_name  VARCHAR(100)  NOT NULL COMMENT '学期名称',
    start_date     DATE          NOT NULL COMMENT '学期开始日期',
    end_date       DATE          NOT NULL COMMENT '学期结束日期',
    PRIMARY KEY (id),
    UNIQUE KEY uk_academic_semesters_name (semester_name),
    KEY idx_academic_semesters_dates (start_date, end_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='学期表';

CREATE TABLE IF NOT EXISTS time_schedule (
    id             BIGINT        NOT NULL AUTO_INCREMENT COMMENT '场次ID',
    schedule_name  VARCHAR(100)  NOT NULL COMMENT '场次（作息）名称',
    session_num    INT           NOT NULL COMMENT '第几节',
    start_time     DATETIME               DEFAULT NULL COMMENT '开始时间',
    end_time       DATETIME               DEFAULT NULL COMMENT '结束时间',
    PRIMARY KEY (id),
    UNIQUE KEY uk_time_schedule_name_session (schedule_name, session_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='时间场次表';

-- ==================== 课程 ====================

CREATE TABLE IF NOT EXISTS course_type (
    id         BIGINT        NOT NULL AUTO_INCREMENT COMMENT '课程类型ID',
    type_name  VARCHAR(100)  NOT NULL COMMENT '课程类型名称',
    PRIMARY KEY (id),
    UNIQUE KEY uk_course_type_name (type_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='课程类型表';

CREATE TABLE IF NOT EXISTS course (
    id                     BIGINT        NOT NULL AUTO_INCREMENT COMMENT '课程ID（开课通知单号）',
    course_name            VARCHAR(255)           DEFAULT NULL COMMENT '课程名称',
    course_code            VARCHAR(64)            DEFAULT NULL COMMENT '课程代码',
    class_name             VARCHAR(255)           DEFAULT NULL COMMENT '上课班级',
    semester_id            BIGINT                 DEFAULT NULL COMMENT '学期ID',
    credit                 INT                    DEFAULT NULL COMMENT '学分',
    hours                  INT                    DEFAULT NULL COMMENT '学时',
    campus_id              BIGINT                 DEFAULT NULL COMMENT '校区ID',
    course_type_id         BIGINT                 DEFAULT NULL COMMENT '课程类型ID',
    course_college_id      BIGINT                 DEFAULT NULL COMMENT '开课学院ID',
    evaluation_start_time  DATETIME               DEFAULT NULL COMMENT '评教开始时间',
    evaluation_end_time    DATETIME               DEFAULT NULL COMMENT '评教结束时间',
    create_by              BIGINT                 DEFAULT NULL,
    update_by              BIGINT                 DEFAULT NULL,
    create_time            DATETIME               DEFAULT CURRENT_TIMESTAMP,
    update_time            DATETIME               DEFAULT CURRENT_TIMESTAMP,
    student_num            INT                    DEFAULT NULL COMMENT '选课人数',
    PRIMARY KEY (id),
    KEY idx_course_semester (semester_id),
    KEY idx_course_code (course_code),
    KEY idx_course_type (course_type_id),
    KEY idx_course_college (course_college_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='课程表';

CREATE TABLE IF NOT EXISTS course_teacher_assignment (
    id               BIGINT       NOT NULL AUTO_INCREMENT,
    course_id        BIGINT       NOT NULL COMMENT '课程表ID',
    teacher_user_id  BIGINT       NOT NULL COMMENT '教师用户表ID',
    role_in_course   VARCHAR(32)           DEFAULT NULL COMMENT '课程内角色（主讲/助教）',
    PRIMARY KEY (id),
    KEY idx_course_teacher_course (course_id, teacher_user_id),
    KEY idx_course_teacher_teacher (teacher_user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='课程成员关系表（教师侧）';

CREATE TABLE IF NOT EXISTS course_student_enrollment (
    id               BIGINT  NOT NULL AUTO_INCREMENT,
    course_id        BIGINT  NOT NULL COMMENT '课程ID',
    student_user_id  BIGINT  NOT NULL COMMENT '学生用户ID',
    semester_id      BIGINT           DEFAULT NULL COMMENT '学期ID',
    PRIMARY KEY (id),
    KEY idx_enrollment_course_student (course_id, student_user_id),
    KEY idx_enrollment_student (student_user_id),
    KEY idx_enrollment_semester (semester_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='课程成员关系表（学生侧）';

CREATE TABLE IF NOT EXISTS lesson (
    id             BIGINT        NOT NULL AUTO_INCREMENT COMMENT '课次ID',
    course_id      BIGINT        NOT NULL COMMENT '课程ID',
    teacher_id     BIGINT                 DEFAULT NULL COMMENT '授课教师用户ID',
    lesson_date    DATE                   DEFAULT NULL COMMENT '上课日期',
    start_session  INT                    DEFAULT NULL COMMENT '开始节次',
    end_session    INT                    DEFAULT NULL COMMENT '结束节次',
    location       VARCHAR(255)           DEFAULT NULL COMMENT '上课地点',
    PRIMARY KEY (id),
    KEY idx_lesson_course_teacher (course_id, teacher_id),
    KEY idx_lesson_teacher (teacher_id),
    KEY idx_lesson_date (lesson_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='课次表';

CREATE TABLE IF NOT EXISTS course_observation_schedule (
    id                   BIGINT    NOT NULL AUTO_INCREMENT COMMENT '预约记录ID',
    course_id            BIGINT    NOT NULL COMMENT '课程ID',
    observer_user_id     BIGINT    NOT NULL COMMENT '听课人用户ID',
    scheduled_lesson_id  BIGINT             DEFAULT NULL COMMENT '预约的课次ID',
    record_id            BIGINT             DEFAULT NULL COMMENT '评教记录ID，NULL表示未评教',
    create_by            BIGINT             DEFAULT NULL,
    create_time          DATETIME           DEFAULT CURRENT_TIMESTAMP,
    update_by            BIGINT             DEFAULT NULL,
    update_time          DATETIME           DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_observation_course_observer (course_id, observer_user_id),
    KEY idx_observation_observer_lesson (observer_user_id, scheduled_lesson_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='听课预约表';

-- ==================== 评教模板 ====================

CREATE TABLE IF NOT EXISTS evaluation_template (
    id                    BIGINT        NOT NULL AUTO_INCREMENT COMMENT '模板ID',
    template_name         VARCHAR(255)  NOT NULL COMMENT '模板名称',
    is_attendance_count   TINYINT       NOT NULL DEFAULT 0 COMMENT '是否统计出勤：1是，0否',
    is_text_hidden        TINYINT       NOT NULL DEFAULT 0 COMMENT '是否隐藏文本评价：1是，0否',
    is_score_option       TINYINT       NOT NULL DEFAULT 0 COMMENT '是否为分值选项：1是，0否',
    is_school_evaluation  TINYINT       NOT NULL DEFAULT 0 COMMENT '是否为学校评价表：1是，0否',
    create_by             BIGINT                 DEFAULT NULL,
    create_time           DATETIME               DEFAULT CURRENT_TIMESTAMP,
    update_by             BIGINT                 DEFAULT NULL,
    update_time           DATETIME               DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_evaluation_template_name (template_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='评教模板表';

CREATE TABLE IF NOT EXISTS template_role (
    id              BIGINT    NOT NULL AUTO_INCREMENT,
    template_id     BIGINT    NOT NULL COMMENT '评教模板ID',
    target_role_id  BIGINT    NOT NULL COMMENT '目标角色ID',
    course_type_id  BIGINT    NOT NULL COMMENT '课程类型ID',
    create_by       BIGINT             DEFAULT NULL,
    create_time     DATETIME           DEFAULT CURRENT_TIMESTAMP,
    update_by       BIGINT             DEFAULT NULL,
    update_time     DATETIME           DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_template_role_role_course_type (target_role_id, course_type_id),
    KEY idx_template_role_template (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='模板分配表（角色+课程类型对应的评教模板）';

CREATE TABLE IF NOT EXISTS parent_metrics (
    id               BIGINT        NOT NULL AUTO_INCREMENT COMMENT '父指标ID',
    template_id      BIGINT        NOT NULL COMMENT '指标模板ID',
    evaluation_name  VARCHAR(255)           DEFAULT NULL COMMENT '父指标名称',
    order_index      INT                    DEFAULT NULL COMMENT '次序',
    PRIMARY KEY (id),
    KEY idx_parent_metrics_template (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='父指标表';

CREATE TABLE IF NOT EXISTS child_metrics (
    id                BIGINT        NOT NULL AUTO_INCREMENT COMMENT '子指标ID',
    template_id       BIGINT        NOT NULL COMMENT '指标模板ID',
    parent_metric_id  BIGINT                 DEFAULT NULL COMMENT '父指标ID',
    metric_name       VARCHAR(255)           DEFAULT NULL COMMENT '子指标名称',
    metric_text       TEXT                   DEFAULT NULL COMMENT '子指标文本',
    score_ratio       INT                    DEFAULT NULL COMMENT '分值占比',
    order_index       INT                    DEFAULT NULL COMMENT '次序',
    PRIMARY KEY (id),
    KEY idx_child_metrics_template (template_id),
    KEY idx_child_metrics_parent (parent_metric_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='子指标表';

CREATE TABLE IF NOT EXISTS template_question (
    id               BIGINT        NOT NULL AUTO_INCREMENT COMMENT '问题ID',
    template_id      BIGINT        NOT NULL COMMENT '模板ID',
    question_name    VARCHAR(255)           DEFAULT NULL COMMENT '问题名称',
    question_text    TEXT                   DEFAULT NULL COMMENT '问题内容',
    question_type    VARCHAR(32)            DEFAULT NULL COMMENT '问题类型',
    is_basic         TINYINT                DEFAULT 0 COMMENT '是否为基础题目',
    max_score_limit  INT                    DEFAULT NULL COMMENT '最大分数限制',
    order_index      INT                    DEFAULT NULL COMMENT '问题顺序',
    PRIMARY KEY (id),
    KEY idx_template_question_template (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='模板问题表';

CREATE TABLE IF NOT EXISTS template_question_choice (
    id           BIGINT        NOT NULL AUTO_INCREMENT COMMENT '选项ID',
    question_id  BIGINT        NOT NULL COMMENT '问题ID',
    choice_name  VARCHAR(255)           DEFAULT NULL COMMENT '选项内容',
    order_index  INT                    DEFAULT NULL COMMENT '选项顺序',
    PRIMARY KEY (id),
    KEY idx_template_question_choice_question (question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='问卷模板题目选项表';

CREATE TABLE IF NOT EXISTS template_question_text (
    question_id            BIGINT         NOT NULL COMMENT '问题ID',
    is_image_allow         TINYINT                 DEFAULT 0 COMMENT '是否允许图片',
    required_type          VARCHAR(32)             DEFAULT NULL COMMENT '必须包含的文本类型',
    max_score              DECIMAL(10,2)           DEFAULT NULL COMMENT '最高评分',
    min_score              DECIMAL(10,2)           DEFAULT NULL COMMENT '最低评分',
    is_examples_provided   TINYINT                 DEFAULT 0 COMMENT '是否提供评分示例',
    is_anonymous_allowed   TINYINT                 DEFAULT 0 COMMENT '是否允许匿名',
    min_word_count         INT                     DEFAULT NULL COMMENT '最低要求的字数',
    PRIMARY KEY (question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='模板文本问题表';

CREATE TABLE IF NOT EXISTS template_question_text_example (
    id            BIGINT  NOT NULL AUTO_INCREMENT COMMENT '示例ID',
    question_id   BIGINT  NOT NULL COMMENT '问题ID',
    grade_id      INT              DEFAULT NULL COMMENT '评分等级ID',
    example_text  TEXT             DEFAULT NULL COMMENT '示例内容',
    PRIMARY KEY (id),
    KEY idx_template_question_text_example_question (question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='模板文本问题示例表';

CREATE TABLE IF NOT EXISTS evaluation_grade_threshold (
    id          INT            NOT NULL AUTO_INCREMENT COMMENT '等级ID',
    grade_name  VARCHAR(64)    NOT NULL COMMENT '等级名称',
    min_score   DECIMAL(10,2)  NOT NULL COMMENT '最低分数',
    color       VARCHAR(32)    NOT NULL COMMENT '等级颜色',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='评价等级阈值表';

-- ==================== 评教记录与答案 ====================

CREATE TABLE IF NOT EXISTS evaluation_record (
    id           BIGINT         NOT NULL AUTO_INCREMENT COMMENT '评教记录ID',
    template_id  BIGINT                  DEFAULT NULL COMMENT '评教模板ID',
    role_key     VARCHAR(64)             DEFAULT NULL COMMENT '评价人角色标识',
    total_score  DECIMAL(10,2)           DEFAULT NULL COMMENT '总分',
    attendance   INT                     DEFAULT 0 COMMENT '出勤人数',
    create_by    BIGINT                  DEFAULT NULL COMMENT '创建人（评价人）ID',
    create_time  DATETIME                DEFAULT CURRENT_TIMESTAMP,
    update_by    BIGINT                  DEFAULT NULL,
    update_time  DATETIME                DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_evaluation_record_template (template_id),
    KEY idx_evaluation_record_create_by (create_by)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='评教记录主表';

CREATE TABLE IF NOT EXISTS evaluation_record_school (
    record_id                   BIGINT         NOT NULL COMMENT '评教记录ID（evaluation_record.id）',
    evaluator_id                BIGINT                  DEFAULT NULL COMMENT '评价人用户ID',
    course_id                   BIGINT                  DEFAULT NULL COMMENT '课程ID',
    evaluated_teacher_id        BIGINT                  DEFAULT NULL COMMENT '被评教师用户ID',
    lesson_id                   BIGINT                  DEFAULT NULL COMMENT '课次ID',
    schedule_id                 BIGINT                  DEFAULT NULL COMMENT '听课预约ID',
    is_finished                 TINYINT                 DEFAULT 0 COMMENT '是否完成',
    create_by                   BIGINT                  DEFAULT NULL,
    update_by                   BIGINT                  DEFAULT NULL,
    create_time                 DATETIME                DEFAULT CURRENT_TIMESTAMP,
    update_time                 DATETIME                DEFAULT CURRENT_TIMESTAMP,
    is_teacher                  TINYINT(1)              DEFAULT 0 COMMENT '评价人是否为教师',
    is_leader                   TINYINT(1)              DEFAULT 0 COMMENT '评价人是否为督导负责人',
    is_part_school_supervisor   TINYINT(1)              DEFAULT 0 COMMENT '评价人是否为部分学院督导',
    is_full_school_supervisor   TINYINT(1)              DEFAULT 0 COMMENT '评价人是否为全校督导',
    attendance_rate             DECIMAL(10,4)           DEFAULT NULL COMMENT '出勤率',
    PRIMARY KEY (record_id),
    KEY idx_record_school_evaluator (evaluator_id),
    KEY idx_record_school_course_teacher (course_id, evaluated_teacher_id),
    KEY idx_record_school_lesson (lesson_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='校内评教记录表';

CREATE TABLE IF NOT EXISTS enterprise_evaluation_record (
    record_id        BIGINT       NOT NULL COMMENT '评教记录ID（evaluation_record.id）',
    evaluator_id     BIGINT                DEFAULT NULL COMMENT '评价人用户ID',
    college_id       BIGINT                DEFAULT NULL COMMENT '学院ID',
    department_id    BIGINT                DEFAULT NULL COMMENT '专业ID',
    semester_id      BIGINT                DEFAULT NULL COMMENT '学期ID',
    evaluation_type  VARCHAR(32)           DEFAULT NULL COMMENT '评价周期/类型：ENTERPRISE/SCHOOL_SURVEY',
    create_by        BIGINT                DEFAULT NULL,
    update_by        BIGINT                DEFAULT NULL,
    create_time      DATETIME              DEFAULT CURRENT_TIMESTAMP,
    update_time      DATETIME              DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (record_id),
    KEY idx_enterprise_record_evaluator (evaluator_id),
    KEY idx_enterprise_record_college (college_id, semester_id),
    KEY idx_enterprise_record_type (evaluation_type, semester_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='用人单位评价记录主表';

CREATE TABLE IF NOT EXISTS evaluation_answer (
    id           BIGINT    NOT NULL AUTO_INCREMENT,
    record_id    BIGINT    NOT NULL COMMENT '评教记录ID',
    metric_id    BIGINT    NOT NULL COMMENT '指标ID',
    score        INT                DEFAULT NULL COMMENT '指标得分',
    create_time  DATETIME           DEFAULT CURRENT_TIMESTAMP,
    update_time  DATETIME           DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_evaluation_answer_record (record_id),
    KEY idx_evaluation_answer_metric (metric_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='评教指标答案表';

CREATE TABLE IF NOT EXISTS evaluation_answer_choice (
    id         BIGINT  NOT NULL AUTO_INCREMENT,
    record_id  BIGINT  NOT NULL COMMENT '评教记录ID',
    choice_id  BIGINT  NOT NULL COMMENT '所选选项ID',
    PRIMARY KEY (id),
    KEY idx_evaluation_answer_choice_record (record_id),
    KEY idx_evaluation_answer_choice_choice (choice_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='评教选择题答案表';

CREATE TABLE IF NOT EXISTS evaluation_answer_text (
    id              BIGINT   NOT NULL AUTO_INCREMENT,
    record_id       BIGINT   NOT NULL COMMENT '评教记录ID',
    question_id     BIGINT   NOT NULL COMMENT '问题ID',
    answer_content  TEXT              DEFAULT NULL COMMENT '回答内容',
    is_anonymous    TINYINT  NOT NULL DEFAULT 0 COMMENT '是否匿名：1匿名，0实名',
    PRIMARY KEY (id),
    KEY idx_evaluation_answer_text_record (record_id, question_id),
    KEY idx_evaluation_answer_text_question (question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='评教问答题答案表';

CREATE TABLE IF NOT EXISTS evaluation_attachment (
    id               BIGINT        NOT NULL AUTO_INCREMENT COMMENT '附件ID',
    record_id        BIGINT        NOT NULL COMMENT '评教记录ID',
    uploader_id      BIGINT                 DEFAULT NULL COMMENT '上传人用户ID',
    attachment_type  VARCHAR(32)            DEFAULT NULL COMMENT '附件类型：PAPER_EVALUATION/CLASSROOM_PHOTO',
    file_name        VARCHAR(255)           DEFAULT NULL COMMENT '文件名',
    object_name      VARCHAR(512)           DEFAULT NULL COMMENT '对象存储中的对象名称',
    upload_time      DATETIME               DEFAULT CURRENT_TIMESTAMP COMMENT '上传时间',
    PRIMARY KEY (id),
    KEY idx_evaluation_attachment_record (record_id, attachment_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='评教附件表';

-- ==================== 统计结果 ====================

CREATE TABLE IF NOT EXISTS course_evaluation_summary (
    course_id           BIGINT         NOT NULL COMMENT '课程ID',
    teacher_id          BIGINT         NOT NULL COMMENT '教师用户ID',
    total_average       DECIMAL(10,2)           DEFAULT NULL,
    total_records       INT                     DEFAULT 0,
    student_average     DECIMAL(10,2)           DEFAULT NULL,
    student_records     INT                     DEFAULT 0,
    teacher_average     DECIMAL(10,2)           DEFAULT NULL,
    teacher_records     INT                     DEFAULT 0,
    leader_average      DECIMAL(10,2)           DEFAULT NULL,
    leader_records      INT                     DEFAULT 0,
    supervisor_average  DECIMAL(10,2)           DEFAULT NULL,
    supervisor_records  INT                     DEFAULT 0,
    update_time         DATETIME                DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (course_id, teacher_id),
    KEY idx_course_evaluation_summary_teacher (teacher_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='课程评教汇总表';

CREATE TABLE IF NOT EXISTS college_score_schedule (
    id              BIGINT         NOT NULL AUTO_INCREMENT,
    college_id      BIGINT         NOT NULL COMMENT '学院ID',
    semester_id     BIGINT         NOT NULL COMMENT '学期ID',
    week_num        INT            NOT NULL COMMENT '周次',
    course_average  DECIMAL(10,2)           DEFAULT NULL,
    course_rank     INT                     DEFAULT NULL,
    total_average   DECIMAL(10,2)           DEFAULT NULL,
    total_rank      INT                     DEFAULT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_college_score_schedule (college_id, semester_id, week_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='学院评分周表';

CREATE TABLE IF NOT EXISTS teacher_score_schedule (
    id                  BIGINT         NOT NULL AUTO_INCREMENT,
    teacher_id          BIGINT         NOT NULL COMMENT '教师用户ID',
    semester_id         BIGINT         NOT NULL COMMENT '学期ID',
    week_num            INT            NOT NULL COMMENT '周次',
    student_average     DECIMAL(10,2)           DEFAULT NULL,
    teacher_average     DECIMAL(10,2)           DEFAULT NULL,
    leader_average      DECIMAL(10,2)           DEFAULT NULL,
    supervisor_average  DECIMAL(10,2)           DEFAULT NULL,
    course_average      DECIMAL(10,2)           DEFAULT NULL,
    rank_in_college     INT                     DEFAULT NULL,
    rank_in_univ        INT                     DEFAULT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_teacher_score_schedule (teacher_id, semester_id, week_num),
    KEY idx_teacher_score_schedule_semester (semester_id, week_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci COMMENT='教师评分周表';
