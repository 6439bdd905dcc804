package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AdminServiceImpl implements AdminService {
    
    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private LessonMapper lessonMapper;

    /**
     * Fields are kept as raw cell text, and stay null when their column is missing or the cell is
     * empty.
     */
    private static class StudentEnrollmentRowData {
        String studentId;       // 学号
        String studentName;     // 学生姓名
        String className;       // 学生班级
        String courseId;        // 开课通知单
        String collegeName;     // 所属学院
    }

    private List<StudentEnrollmentRowData> parseStudentEnrollmentExcelFile(MultipartFile file) throws Exception {
        List<StudentEnrollmentRowData> rows = new ArrayList<>();
        
        try (InputStream inputStream = file.getInputStream()) {
            Workbook workbook;
            String fileName = file.getOriginalFilename();
            // Only a name ending in lowercase ".xlsx" is opened as XSSF. A null name, ".XLSX" or
            // any other name is opened as legacy .xls.
            if (fileName != null && fileName.endsWith(".xlsx")) {
                workbook = new XSSFWorkbook(inputStream);
            } else {
                workbook = new HSSFWorkbook(inputStream);
            }

            try {
                Sheet sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到工作表");
                }

                // 查找包含"学号"的表头行（可能表头不在第0行）
                Row headerRow = null;
                int headerRowIndex = -1;
                // Only the first three rows (indexes 0 to 2) are searched. The first cell whose
                // trimmed text contains "学号" decides the header row. Title rows above the header
                // are allowed, up to two of them.
                for (int i = 0; i <= 2; i++) {
                    Row row = sheet.getRow(i);
                    if (row != null) {
                        // 检查这一行是否包含"学号"列
                        for (int j = 0; j < row.getLastCellNum(); j++) {
                            Cell cell = row.getCell(j);
                            if (cell != null) {
                                String cellValue = getCellValueAsString(cell);
                                if (cellValue != null && cellValue.trim().contains("学号")) {
                                    headerRow = row;
                                    headerRowIndex = i;
                                    break;
                                }
                            }
                        }
                        if (headerRow != null) break;
                    }
                }

                if (headerRow == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到包含'学号'的表头行");
                }

                // 建立列名到索引的映射
                Map<String, Integer> columnIndexMap = new HashMap<>();
                int lastCellNum = headerRow.getLastCellNum();
                for (int i = 0; i < lastCellNum; i++) {
                    Cell cell = headerRow.getCell(i);
                    if (cell != null) {
                        String cellValue = getCellValueAsString(cell);
                        if (cellValue != null && !cellValue.trim().isEmpty()) {
                            String trimmedValue = cellValue.trim();
                            // If two header cells have the same trimmed name, the later column
                            // overwrites the earlier one.
                            columnIndexMap.put(trimmedValue, i);
                            logger.debug("找到表头列: [{}] = {}", i, trimmedValue);
                        }
                    }
                }

                logger.info("读取到表头行索引: {}, 列数: {}, 列名: {}", headerRowIndex, columnIndexMap.size(), columnIndexMap.keySet());

                // 验证必需列是否存在
                if (!columnIndexMap.containsKey("学号")) {
                    String errorMsg = String.format("Excel文件格式不正确：找不到'学号'列。实际读取到的列名: %s", columnIndexMap.keySet());
                    logger.error(errorMsg);
                    throw new IllegalRequestParameterException(errorMsg);
                }

                // 从表头行的下一行开始读取数据
                int dataStartRow = headerRowIndex + 1;
                for (int i = dataStartRow; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) {
                        continue;
                    }

                    StudentEnrollmentRowData data = new StudentEnrollmentRowData();
                    data.studentId = getCellValueAsString(row.getCell(columnIndexMap.get("学号")));
                    
                    // 跳过空行（学号为空）
                    if (data.studentId == null || data.studentId.trim().isEmpty()) {
                        continue;
                    }

                    // Optional columns map to -1 when missing, so those fields are meant to end up
                    // null rather than stopping the import.
                    data.studentName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("学生姓名", -1)));
                    data.className = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("学生班级", -1)));
                    data.courseId = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("开课通知单", -1)));
                    data.collegeName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("所属学院", -1)));

                    rows.add(data);
                }
            } finally {
                // The workbook is closed here, and the input stream by try-with-resources, even
                // when the header checks throw.
                workbook.close();
            }
        }

        return rows;
    }

    /**
     * Numeric fields stay null when their cell is blank or does not parse as a whole number.
     */
    private static class ExcelRowData {
        String notificationNumber;  // 通知单编号（课程ID）
        String location;            // 地点（教学楼-上课教室）
        String courseCode;          // 课程代码
        String courseName;          // 课程名称
        Integer credit;             // 学分
        Integer hours;              // 总学时
        String collegeName;        // 开课院系（学院名称）
        String teacherCode;         // 教工号
        String teacherName;         // 教师类别（姓名）
        String weekday;             // 星期
        String session;             // 节次
        String className;           // 上课班级
        Integer studentNum;         // 上课人数
        Long campusId;              // 校区号（校区ID）
    }

    private List<ExcelRowData> parseExcelFile(MultipartFile file) throws Exception {
        List<ExcelRowData> rows = new ArrayList<>();
        
        try (InputStream inputStream = file.getInputStream()) {
            Workbook workbook;
            String fileName = file.getOriginalFilename();
            if (fileName != null && fileName.endsWith(".xlsx")) {
                workbook = new XSSFWorkbook(inputStream);
            } else {
                workbook = new HSSFWorkbook(inputStream);
            }

            try {
                Sheet sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到工作表");
                }

                // 查找包含"通知单编号"的表头行（可能表头不在第0行）
                Row headerRow = null;
                int headerRowIndex = -1;
                // Only the first three rows (indexes 0 to 2) are searched. The first cell whose
                // trimmed text contains "通知单编号" decides the header row.
                for (int i = 0; i <= 2; i++) {
                    Row row = sheet.getRow(i);
                    if (row != null) {
                        // 检查这一行是否包含"通知单编号"列
                        for (int j = 0; j < row.getLastCellNum(); j++) {
                            Cell cell = row.getCell(j);
                            if (cell != null) {
                                String cellValue = getCellValueAsString(cell);
                                if (cellValue != null && cellValue.trim().contains("通知单编号")) {
                                    headerRow = row;
                                    headerRowIndex = i;
                                    break;
                                }
                            }
                        }
                        if (headerRow != null) break;
                    }
                }

                if (headerRow == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到包含'通知单编号'的表头行");
                }

                // 建立列名到索引的映射
                Map<String, Integer> columnIndexMap = new HashMap<>();
                int lastCellNum = headerRow.getLastCellNum();
                for (int i = 0; i < lastCellNum; i++) {
                    Cell cell = headerRow.getCell(i);
                    if (cell != null) {
                        String cellValue = getCellValueAsString(cell);
                        if (cellValue != null && !cellValue.trim().isEmpty()) {
                            String trimmedValue = cellValue.trim();
                            columnIndexMap.put(trimmedValue, i);
                            logger.debug("找到表头列: [{}] = {}", i, trimmedValue);
                        }
                    }
                }

                logger.info("读取到表头行索引: {}, 列数: {}, 列名: {}", headerRowIndex, columnIndexMap.size(), columnIndexMap.keySet());

                // 验证必需列是否存在
                if (!columnIndexMap.containsKey("通知单编号")) {
                    String errorMsg = String.format("Excel文件格式不正确：找不到'通知单编号'列。实际读取到的列名: %s", columnIndexMap.keySet());
                    logger.error(errorMsg);
                    throw new IllegalRequestParameterException(errorMsg);
                }

                // 从表头行的下一行开始读取数据
                int dataStartRow = headerRowIndex + 1;
                for (int i = dataStartRow; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) {
                        continue;
                    }

                    ExcelRowData data = new ExcelRowData();
                    data.notificationNumber = getCellValueAsString(row.getCell(columnIndexMap.get("通知单编号")));
                    
                    // 跳过空行（通知单编号为空）
                    if (data.notificationNumber == null || data.notificationNumber.trim().isEmpty()) {
                        continue;
                    }

                    String building = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("教学楼", -1)));
                    String classroom = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("上课教室", -1)));
                    // 合并教学楼和上课教室为location，格式：教学楼-上课教室
                    if (building != null && classroom != null) {
                        data.location = building + "-" + classroom;
                    } else if (building != null) {
                        data.location = building;
                    } else if (classroom != null) {
                        data.location = classroom;
                    }
                    
                    data.courseCode = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("课程代码", -1)));
                    data.courseName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("课程名称", -1)));
                    
                    String creditStr = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("学分", -1)));
                    if (creditStr != null && !creditStr.trim().isEmpty()) {
                        // Unparseable values leave the field null. Because only whole numbers
                        // parse, a credit of "2.5" is also left null.
                        try {
                            data.credit = Integer.parseInt(creditStr.trim());
                        } catch (NumberFormatException e) {
                            // 忽略格式错误
                        }
                    }
                    
                    String hoursStr = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("总学时", -1)));
                    if (hoursStr != null && !hoursStr.trim().isEmpty()) {
                        try {
                            data.hours = Integer.parseInt(hoursStr.trim());
                        } catch (NumberFormatException e) {
                            // 忽略格式错误
                        }
                    }
                    
                    data.collegeName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("开课院系", -1)));
                    data.teacherCode = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("教工号", -1)));
                    data.teacherName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("教师类别", -1)));
                    data.weekday = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("星期", -1)));
                    data.session = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("节次", -1)));
                    data.className = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("上课班级", -1)));
                    
                    String studentNumStr = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("上课人数", -1)));
                    if (studentNumStr != null && !studentNumStr.trim().isEmpty()) {
                        try {
                            data.studentNum = Integer.parseInt(studentNumStr.trim());
                        } catch (NumberFormatException e) {
                            // 忽略格式错误
                        }
                    }

                    String campusIdStr = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("校区号", -1)));
                    if (campusIdStr != null && !campusIdStr.trim().isEmpty()) {
                        try {
                            // Unlike credit, hours and student count, a bad campus number is
                            // logged before being left null.
                            data.campusId = Long.parseLong(campusIdStr.trim());
                        } catch (NumberFormatException e) {
                            // 校区号格式错误，记录警告但不中断处理
                            logger.warn("校区号格式不正确: {}", campusIdStr);
                        }
                    }

                    rows.add(data);
                }
            } finally {
                workbook.close();
            }
        }

        return rows;
    }

    private String getCellValueAsString(Cell cell) {
        if (cell == null) {
            return null;
        }

        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            // Whole numbers are printed without a fraction, so a student id stored as the number
            // 20201001 becomes "20201001" rather than "2.0201001E7". A value like 2.5 stays "2.5",
            // which Integer.parseInt later rejects.
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // A date-formatted cell yields Date.toString() in the JVM's default time zone,
                    // not the text shown in the sheet.
                    return cell.getDateCellValue().toString();
                } else {
                    double numericValue = cell.getNumericCellValue();
                    // 如果是整数，去掉小数点
                    if (numericValue == (long) numericValue) {
                        return String.valueOf((long) numericValue);
                    } else {
                        return String.valueOf(numericValue);
                    }
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            // A formula cell yields its formula text, such as "A1+B1", not the computed result. A
            // numeric column filled by formulas therefore fails to parse and is left null.
            case FORMULA:
                return cell.getCellFormula();
            default:
                return null;
        }
    }

    /**
     * 按通知单编号分组，保持数据顺序
     */
    private List<List<ExcelRowData>> groupByNotificationNumber(List<ExcelRowData> rows) {
        List<List<ExcelRowData>> groups = new ArrayList<>();
        if (rows.isEmpty()) {
            return groups;
        }

        List<ExcelRowData> currentGroup = new ArrayList<>();
        String currentNotificationNumber = null;

        for (int i = 0; i < rows.size(); i++) {
            ExcelRowData row = rows.get(i);
            String notificationNumber = row.notificationNumber;

            // A null number only occurs here for the first row. The parser skips rows whose
            // notification number is blank, so a null never appears mid-list.
            if (currentNotificationNumber == null) {
                // 第一行或新组开始
                currentNotificationNumber = notificationNumber;
                currentGroup.add(row);
            } else if (notificationNumber != null && notificationNumber.equals(currentNotificationNumber)) {
                // 同组，继续添加
                currentGroup.add(row);
            } else {
                // 不同组，保存当前组并开始新组
                if (!currentGroup.isEmpty()) {
                    // Copying is required because currentGroup is cleared and reused on the next
                    // line. Adding the list itself would leave every stored group empty or holding
                    // later rows.
                    groups.add(new ArrayList<>(currentGroup));
                }
                currentGroup.clear();
                currentNotificationNumber = notificationNumber;
                currentGroup.add(row);
            }
        }

        // 添加最后一组
        if (!currentGroup.isEmpty()) {
            // The last group is added without a copy because nothing clears currentGroup after
            // this.
            groups.add(currentGroup);
        }

        return groups;
    }

    private CourseImportContext buildCourseImportContext(List<ExcelRowData> rows,
                                                         List<List<ExcelRowData>> groups,
                                                         AcademicSemestersDAO semester,
                                                         Integer weekNum) {
        // If two colleges share a name, the first returned wins.
        Map<String, CollegeDAO> collegesByName = collegeMapper.selectAll().stream()
                .collect(Collectors.toMap(
                        CollegeDAO::getCollegeName, Function.identity(), (a, b) -> a));

        Set<Long> courseIds = new HashSet<>();
        for (List<ExcelRowData> group : groups) {
            if (group == null || group.isEmpty()) continue;
            String notificationNumber = group.get(0).notificationNumber;
            if (notificationNumber == null || notificationNumber.trim().isEmpty()) continue;
            try {
                // Notification numbers that are not numeric are left out of the course id set. No
                // course, lesson or assignment is preloaded for those groups.
                courseIds.add(Long.parseLong(notificationNumber.trim()));
            } catch (NumberFormatException ignored) {
            }
        }

        // 收集所有需要查询的 teacherCodes (username)
        Set<String> teacherCodes = rows.stream()
                .map(row -> row.teacherCode)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(code -> !code.isEmpty())
                .collect(java.util.stream.Collectors.toSet());

        Map<Long, CourseDAO> coursesById = new HashMap<>();
        // Ids are sent in chunks of at most 1000, which bounds the size of each IN list. For
        // example, 2500 ids make three queries: 1000, 1000 and 500.
        final int queryBatchSize = 1000;
        if (!courseIds.isEmpty()) {
            List<Long> courseIdList = new ArrayList<>(courseIds);
            for (int i = 0; i < courseIdList.size(); i += queryBatchSize) {
                int end = Math.min(i + queryBatchSize, courseIdList.size());
                List<CourseDAO> existingCourses = courseMapper.selectByIds(courseIdList.subList(i, end));
                for (CourseDAO course : existingCourses) {
                    coursesById.put(course.getId(), course);
                }
            }
        }

        // 使用 username 查询教师
        Map<String, UserDAO> teachersByCode = new HashMap<>();
        if (!teacherCodes.isEmpty()) {
            List<String> teacherCodeList = new ArrayList<>(teacherCodes);
            for (int i = 0; i < teacherCodeList.size(); i += queryBatchSize) {
                int end = Math.min(i + queryBatchSize, teacherCodeList.size());
                List<UserDAO> teachers = userMapper.selectByUsernames(teacherCodeList.subList(i, end));
                for (UserDAO teacher : teachers) {
                    teachersByCode.put(teacher.getUsername(), teacher);
                }
            }
        }

        Set<String> lessonKeys = new HashSet<>();
        // Existing lessons are loaded only when the semester, its start date and weekNum are all
        // present. Otherwise lessonKeys stays empty and no lesson counts as already existing.
        if (!courseIds.isEmpty() && semester != null && semester.getStartDate() != null && weekNum != null) {
            // The range is the seven days of the given week, with week 1 starting on the semester
            // start date. For weekNum 3 it runs from start+14 to start+20 days.
            LocalDate startDate = semester.getStartDate().plusDays((weekNum - 1) * 7L);
            LocalDate endDate = startDate.plusDays(6);
            List<Long> courseIdList = new ArrayList<>(courseIds);
            for (int i = 0; i < courseIdList.size(); i += queryBatchSize) {
                int end = Math.min(i + queryBatchSize, courseIdList.size());
                List<LessonDAO> existingLessons = lessonMapper.selectByCourseIdsAndDateRange(
                        courseIdList.subList(i, end), startDate, endDate);
                for (LessonDAO lesson : existingLessons) {
                    // Any later lookup in lessonKeys must build its key through buildLessonKey, or
                    // the strings will not match.
                    lessonKeys.add(buildLessonKey(
                            lesson.getCourseId(), lesson.getTeacherId(), lesson.getLessonDate(),
                            lesson.getStartSession(), lesson.getEndSession()));
                }
            }
        }

        Set<String> assignmentKeys = new HashSet<>();
        Map<String, String> assignmentRoleByKey = new HashMap<>();
        if (!courseIds.isEmpty()) {
            List<Long> courseIdList = new ArrayList<>(courseIds);
            for (int i = 0; i < courseIdList.size(); i += queryBatchSize) {
                int end = Math.min(i + queryBatchSize, courseIdList.size());
                List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper
                        .selectByCourseIds(courseIdList.subList(i, end));
                for (CourseTeacherAssignmentDAO assignment : assignments) {
                    String assignmentKey = buildAssignmentKey(
                            assignment.getCourseId(), assignment.getTeacherUserId());
                    assignmentKeys.add(assignmentKey);
                    assignmentRoleByKey.put(assignmentKey, assignment.getRoleInCourse());
                }
            }
        }

        return new CourseImportContext(coursesById, teachersByCode, collegesByName, lessonKeys,
                assignmentKeys, assignmentRoleByKey, new HashSet<>());
    }

    private String buildLessonKey(Long courseId, Long teacherUserId, LocalDate lessonDate,
                                  Integer startSession, Integer endSession) {
        // The key joins the five parts with "_", for example "1001_7_<date>_1_2". A null part
        // becomes the text "null".
        return courseId + "_" + teacherUserId + "_" + lessonDate + "_" + startSession + "_" + endSession;
    }

    private String buildAssignmentKey(Long courseId, Long teacherUserId) {
        // The key is "courseId_teacherUserId", for example "1001_7". It must match the key used
        // for assignmentKeys and assignmentRoleByKey lookups.
        return courseId + "_" + teacherUserId;
    }

    /**
     * Outcome of handling one course group: the course id, whether the course was new, and whether
     * anything was written to the database.
     */
    private static class ProcessCourseResult {
        private final Long courseId;
        private final boolean newCourse;
        private final boolean wroteDb;

        private ProcessCourseResult(Long courseId, boolean newCourse, boolean wroteDb) {
            this.courseId = courseId;
            this.newCourse = newCourse;
            this.wroteDb = wroteDb;
        }
    }

    /**
     * Holds lookups preloaded for one import. Keys in teachersByCode are usernames, lessonKeys and
     * assignmentKeys use the formats built by buildLessonKey and buildAssignmentKey, and
     * assignmentRoleByKey is keyed like assignmentKeys.
     */
    private static class CourseImportContext {
        private final Map<Long, CourseDAO> coursesById;
        private final Map<String, UserDAO> teachersByCode;  // 以 username 为 key
        private final Map<String, CollegeDAO> collegesByName;
        private final Set<String> lessonKeys;
        private final Set<String> assignmentKeys;
        private final Map<String, String> assignmentRoleByKey;
        private final Set<String> assignmentHandledInCurrentImport;

        private CourseImportContext(Map<Long, CourseDAO> coursesById,
                                    Map<String, UserDAO> teachersByCode,
                                    Map<String, CollegeDAO> collegesByName,
                                    Set<String> lessonKeys,
                                    Set<String> assignmentKeys,
                                    Map<String, String> assignmentRoleByKey,
                                    Set<String> assignmentHandledInCurrentImport) {
            this.coursesById = coursesById;
            this.teachersByCode = teachersByCode;
            this.collegesByName = collegesByName;
            this.lessonKeys = lessonKeys;
            this.assignmentKeys = assignmentKeys;
            this.assignmentRoleByKey = assignmentRoleByKey;
            this.assignmentHandledInCurrentImport = assignmentHandledInCurrentImport;
        }
    }
}
