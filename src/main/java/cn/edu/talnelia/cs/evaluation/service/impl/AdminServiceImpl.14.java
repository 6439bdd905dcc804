package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CampusDAO;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.BusinessExceptionWithData;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AdminServiceImpl implements AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private CourseMapper courseMapper;

    /**
     * 更新最后一次导入的用户字段：姓名（非空时）、学院、系及更新人、更新时间。
     */
    void applyLatestImportedUserFields(UserDAO user, String fullName, Long collegeId, Long departmentId,
                                       Long currentUserId) {
        // 如果提供了姓名，更新姓名（但不强制要求）
        // 注意：如果Excel中没有姓名列，不应该将姓名设置为空字符串
        if (fullName != null && !fullName.trim().isEmpty()) {
            user.setFullName(fullName.trim());
        }
        // 如果Excel中没有姓名，保持原有姓名不变
        user.setCollegeId(collegeId);
        // College and department are set even when null, so a row without them clears the stored
        // values.
        user.setDepartmentId(departmentId);
        user.setUpdateBy(currentUserId);
        user.setUpdateTime(java.time.LocalDateTime.now());
    }

    /**
     * 用户导入数据内部类
     */
    private static class UserImportRowData {
        /**
         * 1-based sheet row number of the source row.
         */
        Integer rowNum;
        String username; // 教工号
        String fullName; // 姓名
        String collegeName; // 所属学院
        String departmentName; // 所属系
        String title; // 职务（职称、职务）
        String roleName; // 角色名称
        String roleCollegeName; // 角色管理/听课学院
        String roleDepartmentName; // 角色管理/听课系
    }

    /**
     * 角色范围信息（用于去重）
     */
    private static class RoleScopeInfo {
        /**
         * These fields must not change after the object is placed in a hash set, because hashCode
         * reads them.
         */
        Long roleId;
        Long collegeId;
        Long departmentId;

        RoleScopeInfo(Long roleId, Long collegeId, Long departmentId) {
            this.roleId = roleId;
            this.collegeId = collegeId;
            this.departmentId = departmentId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            RoleScopeInfo that = (RoleScopeInfo) obj;
            // 逐字段比较，两者均为null时视为相等
            boolean roleIdEqual = (roleId != null && roleId.equals(that.roleId)) || (roleId == null && that.roleId == null);
            boolean collegeIdEqual = (collegeId != null && collegeId.equals(that.collegeId)) || (collegeId == null && that.collegeId == null);
            boolean departmentIdEqual = (departmentId != null && departmentId.equals(that.departmentId)) || (departmentId == null && that.departmentId == null);
            return roleIdEqual && collegeIdEqual && departmentIdEqual;
        }

        @Override
        public int hashCode() {
            // A null field contributes 0, which keeps the hash consistent with equals, where two
            // nulls are equal.
            int result = roleId != null ? roleId.hashCode() : 0;
            result = 31 * result + (collegeId != null ? collegeId.hashCode() : 0);
            result = 31 * result + (departmentId != null ? departmentId.hashCode() : 0);
            return result;
        }
    }

    /**
     * 解析用户导入Excel文件
     */
    private List<UserImportRowData> parseUserImportExcelFile(MultipartFile file) throws Exception {
        List<UserImportRowData> rows = new ArrayList<>();
        // 输入流由try-with-resources关闭，Workbook在内层finally中关闭
        try (InputStream inputStream = file.getInputStream()) {
            String fileName = file.getOriginalFilename();
            Workbook workbook;

            // Only names ending exactly in lowercase ".xlsx" are read as XSSF; every other name is
            // read as the legacy .xls format.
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

                // 查找表头行（可能是第0、1、2行）
                Row headerRow = null;
                int headerRowIndex = -1;
                for (int i = 0; i <= 2; i++) {
                    Row row = sheet.getRow(i);
                    if (row != null) {
                        // 检查是否包含"教工号"或"工号"字段
                        for (int j = 0; j < row.getLastCellNum(); j++) {
                            Cell cell = row.getCell(j);
                            if (cell != null) {
                                String cellValue = getCellValueAsString(cell);
                                // "工号" also matches "教工号", so any header cell containing it marks
                                // the header row. Only the first three rows are searched.
                                if (cellValue != null && (cellValue.trim().contains("教工号") || cellValue.trim().contains("工号"))) {
                                    headerRow = row;
                                    headerRowIndex = i;
                                    break;
                                }
                            }
                        }
                        if (headerRow != null) {
                            break;
                        }
                    }
                }

                if (headerRow == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到包含'教工号'或'工号'的表头行");
                }

                // 读取表头，构建列名到列索引的映射
                Map<String, Integer> columnIndexMap = new HashMap<>();
                int lastCellNum = headerRow.getLastCellNum();
                // 遍历表头行的所有单元格，包括非连续的列
                for (int i = 0; i < lastCellNum; i++) {
                    Cell cell = headerRow.getCell(i);
                    if (cell != null) {
                        String cellValue = getCellValueAsString(cell);
                        if (cellValue != null && !cellValue.trim().isEmpty()) {
                            String trimmedValue = cellValue.trim();
                            // If two header cells have the same trimmed text, the later column
                            // wins.
                            columnIndexMap.put(trimmedValue, i);
                            logger.debug("找到表头列: [{}] = {}", i, trimmedValue);
                        }
                    }
                }
                logger.info("读取到表头行索引: {}, 列数: {}, 列名: {}", headerRowIndex, columnIndexMap.size(), columnIndexMap.keySet());

                // 表头行只用于读取列名，从表头行的下一行开始是数据
                // 教工号列必须存在
                boolean hasUsernameColumn = false;
                for (String key : columnIndexMap.keySet()) {
                    if (key.contains("教工号") || key.contains("工号")) {
                        hasUsernameColumn = true;
                        break;
                    }
                }

                if (!hasUsernameColumn) {
                    String errorMsg = String.format("Excel文件格式不正确：找不到'教工号'或'工号'列。实际读取到的列名: %s", columnIndexMap.keySet());
                    logger.error(errorMsg);
                    throw new IllegalRequestParameterException(errorMsg);
                }

                int dataStartRow = headerRowIndex + 1;
                for (int i = dataStartRow; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) continue;

                    UserImportRowData data = new UserImportRowData();
                    String username = null;

                    // 查找教工号列
                    for (java.util.Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
                        if (entry.getKey().contains("教工号") || entry.getKey().contains("工号")) {
                            Cell cell = row.getCell(entry.getValue());
                            username = getCellValueAsString(cell);
                            break;
                        }
                    }

                    if (username == null || username.trim().isEmpty()) {
                        // Rows without a staff number are dropped without being reported.
                        continue; // 跳过无效行
                    }

                    // For example, sheet index 4 is stored as row 5.
                    data.rowNum = i + 1; // Excel行号从1开始
                    data.username = username.trim();
                    // Headers must match these exact trimmed texts. -1 is never a real column, so
                    // a missing header gives no cell.
                    data.fullName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("姓名", -1)));
                    data.collegeName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("所属学院", -1)));
                    data.departmentName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("所属系", -1)));

                    // 查找职务列（列名包含"职称"或"职务"）
                    String titleKey = null;
                    // The title column is matched by substring. With several matches the pick
                    // follows HashMap order, and the same key is found on every row.
                    for (String key : columnIndexMap.keySet()) {
                        if (key.contains("职称") || key.contains("职务")) {
                            titleKey = key;
                            break;
                        }
                    }
                    if (titleKey != null) {
                        data.title = getCellValueAsString(row.getCell(columnIndexMap.get(titleKey)));
                    }

                    data.roleName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("角色名称", -1)));
                    data.roleCollegeName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("角色管理/听课学院", -1)));
                    data.roleDepartmentName = getCellValueAsString(row.getCell(columnIndexMap.getOrDefault("角色管理/听课系", -1)));

                    rows.add(data);
                }
            } finally {
                // 确保Workbook在finally块中关闭，避免资源泄漏
                workbook.close();
            }
        }

        return rows;
    }

    /**
     * 导入课程学院对应表（第1列课程ID、第2列课程名称、第3列所属学院）
     * 满足条件的课程：覆盖已有课程的学院，或创建课程数据
     * 1. 非全局管理员按当前登录用户可操作学院范围的并集校验每行学院；超出范围的行跳过并记录
     * 2. 存在未创建的学院名称时拒绝并提示未创建学院名称
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponseVO<Map<String, Object>> importCourseCollegeMapping(
            org.springframework.web.multipart.MultipartFile file,
            Integer semesterId) {
        // Inputs and the semester are checked before the file is parsed, so a bad request fails
        // without reading the workbook.
        if (file == null || file.isEmpty()) {
            throw new IllegalRequestParameterException("Excel文件不能为空");
        }
        if (semesterId == null) {
            throw new IllegalRequestParameterException("学期ID不能为空");
        }
        AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId.longValue());
        if (semester == null) {
            throw new IllegalRequestParameterException("学期不存在");
        }
        try {
            List<String[]> rows = parseCourseCollegeExcel(file);
            if (rows.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            // 获取所有学院，按名称建立映射（用于校验"未创建的学院名称"）
            List<CollegeDAO> allColleges = collegeMapper.selectAll();
            Map<String, CollegeDAO> collegesByName = allColleges.stream()
                    .collect(Collectors.toMap(CollegeDAO::getCollegeName, Function.identity(), (a, b) -> a));

            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }

            // 获取当前用户可操作的所有学院ID并集（院级/系级管理员用学院集合，全局管理员不限制）
            List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);
            // A null result from the mapper counts as no global permission.
            boolean hasGlobalPermission = Boolean.TRUE.equals(userRoleScopeMapper.hasGlobalPermission(currentUserId));
            // A null scope list becomes an empty set, so a non-global user with no scope has every
            // row denied.
            Set<Long> accessibleCollegeIdSet = accessibleCollegeIds != null ? new HashSet<>(accessibleCollegeIds) : Collections.emptySet();

            // 获取默认校区ID（取第一个校区）
            List<CampusDAO> campuses = campusMapper.selectAll();
            if (campuses == null || campuses.isEmpty()) {
                throw new BusinessException("系统中不存在可用校区");
            }
            // The default campus is whichever campus selectAll returns first.
            Long defaultCampusId = campuses.get(0).getId();

            int courseNum = 0;
            int mappingNum = 0;
            int permissionDeniedCount = 0;
            List<Map<String, Object>> permissionDeniedList = new ArrayList<>();
            LocalDateTime now = LocalDateTime.now();

            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                String[] row = rows.get(rowIndex);
                // The parser always returns at least three entries per row, so indexes 0 to 2
                // exist.
                String courseIdStr = row[0] != null ? row[0].trim() : "";
                String courseName = row.length > 1 && row[1] != null ? row[1].trim() : "";
                String collegeName = row.length > 2 && row[2] != null ? row[2].trim() : "";
                if (courseIdStr.isEmpty()) {
                    continue;
                }
                // mapping_num counts every row with an ID, including rows later skipped for a bad
                // ID or missing permission; course_num counts only rows written. Example: 10 rows,
                // 1 non-numeric ID and 2 denied gives mapping_num 10 and course_num 7.
                mappingNum++;

                Long courseId;
                try {
                    courseId = Long.parseLong(courseIdStr);
                } catch (NumberFormatException e) {
                    logger.warn("课程ID格式不正确: {}", courseIdStr);
                    // Non-numeric IDs are only logged and do not appear in permission_denied_list
                    // or any other result field.
                    continue;
                }

                Long courseCollegeId = null;
                if (!collegeName.isEmpty()) {
                    CollegeDAO college = collegesByName.get(collegeName);
                    if (college == null) {
                        Map<String, String> errorData = new HashMap<>();
                        errorData.put("college_name", collegeName);
                        // Throwing here rolls back every course already inserted or updated for
                        // earlier rows, because the method is transactional for any exception. One
                        // unknown college name therefore aborts the whole import, and the name is
                        // returned as college_name.
                        throw new BusinessExceptionWithData(1, "存在未创建的学院名称", errorData);
                    }
                    courseCollegeId = college.getId();
                }

                // 非全局管理员：按当前用户学院并集校验，超出范围则本条跳过并收集到结果中
                if (!hasGlobalPermission) {
                    // Non-global users may not import a course without a college, since it cannot
                    // be checked against their scope.
                    if (courseCollegeId == null) {
                        Map<String, Object> denied = new HashMap<>();
                        denied.put("row_num", rowIndex + 2);
                        denied.put("course_id", courseIdStr);
                        denied.put("college_name", collegeName);
                        denied.put("reason", "院级管理员仅可导入本院课程，所属学院不能为空");
                        permissionDeniedList.add(denied);
                        permissionDeniedCount++;
                        continue;
                    }
                    if (!accessibleCollegeIdSet.contains(courseCollegeId)) {
                        Map<String, Object> denied = new HashMap<>();
                        denied.put("row_num", rowIndex + 2);
                        denied.put("course_id", courseIdStr);
                        denied.put("college_name", collegeName);
                        denied.put("reason", "当前管理员无该学院导入权限，本条已跳过");
                        permissionDeniedList.add(denied);
                        permissionDeniedCount++;
                        continue;
                    }
                }

                // The course ID from the sheet is used directly as the primary key for both lookup
                // and insert.
                CourseDAO existing = courseMapper.selectById(courseId);
                if (existing != null) {
                    if (!courseName.isEmpty()) {
                        existing.setCourseName(courseName);
                    }
                    // The college id is written even when null. For a global admin, a blank
                    // college cell clears the course's college, while a blank course name keeps
                    // the old name.
                    existing.setCourseCollegeId(courseCollegeId);
                    // Existing courses are moved to the default campus as well, not only new ones.
                    existing.setCampusId(defaultCampusId);
                    existing.setUpdateBy(currentUserId);
                    existing.setUpdateTime(now);
                    courseMapper.updateById(existing);
                } else {
                    CourseDAO newCourse = new CourseDAO();
                    newCourse.setId(courseId);
                    newCourse.setCourseName(courseName);
                    // New courses get fixed defaults: empty class name, zero credit and student
                    // count, course type 1, and an evaluation window that starts and ends at the
                    // import time.
                    newCourse.setClassName("");
                    newCourse.setCredit(0);
                    newCourse.setStudentNum(0);
                    newCourse.setCourseTypeId(1L);
                    newCourse.setCampusId(defaultCampusId);
                    newCourse.setCourseCollegeId(courseCollegeId);
                    // The requested semester is applied only to new courses; existing courses keep
                    // their semester.
                    newCourse.setSemesterId(semesterId.longValue());
                    newCourse.setEvaluationStartTime(now);
                    newCourse.setEvaluationEndTime(now);
                    newCourse.setCreateBy(currentUserId);
                    newCourse.setUpdateBy(currentUserId);
                    newCourse.setCreateTime(now);
                    newCourse.setUpdateTime(now);
                    courseMapper.insert(newCourse);
                }
                courseNum++;
            }

            Map<String, Object> result = new HashMap<>();
            result.put("course_num", courseNum);
            result.put("mapping_num", mappingNum);
            result.put("permission_denied_count", permissionDeniedCount);
            result.put("permission_denied_list", permissionDeniedList);
            logger.info("导入课程学院对应表完成: 有效课程数={}, 映射总数={}", courseNum, mappingNum);
            return ApiResponseVO.success(result);

        } catch (BusinessExceptionWithData e) {
            throw e;
        } catch (BusinessException | IllegalRequestParameterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("导入课程学院对应表失败: {}", e.getMessage(), e);
            throw new BusinessException("导入课程学院对应表失败: " + e.getMessage());
        }
    }

    /**
     * 解析课程学院对应表Excel（第1列课程ID、第2列课程名称、第3列所属学院）
     */
    private List<String[]> parseCourseCollegeExcel(MultipartFile file) throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (InputStream inputStream = file.getInputStream()) {
            String fileName = file.getOriginalFilename();
            // Only names ending exactly in lowercase ".xlsx" are read as XSSF; every other name is
            // read as the legacy .xls format.
            Workbook workbook = fileName != null && fileName.endsWith(".xlsx")
                    ? new XSSFWorkbook(inputStream)
                    : new HSSFWorkbook(inputStream);
            try {
                Sheet sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确");
                }
                // 在前三行中查找表头行，找不到时默认第0行
                int headerRowIndex = -1;
                for (int i = 0; i <= 2; i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) continue;
                    for (int j = 0; j < row.getLastCellNum(); j++) {
                        Cell cell = row.getCell(j);
                        if (cell != null) {
                            String val = getCellValueAsString(cell);
                            if (val != null && (val.trim().contains("通知单编号") || val.trim().contains("课程ID") || val.trim().contains("课程编号"))) {
                                headerRowIndex = i;
                                break;
                            }
                        }
                    }
                    if (headerRowIndex >= 0) break;
                }
                // If no header is found in the first three rows, row 0 is treated as the header
                // and data starts at row 1.
                if (headerRowIndex < 0) headerRowIndex = 0;
                for (int i = headerRowIndex + 1; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) continue;
                    String col0 = getCellValueAsString(row.getCell(0));
                    if (col0 == null || col0.trim().isEmpty()) continue;
                    // Padded to at least three entries because callers read columns 0 to 2; a row
                    // with no cells has getLastCellNum of -1, so it still gets 3.
                    String[] data = new String[Math.max(3, row.getLastCellNum())];
                    for (int j = 0; j < data.length; j++) {
                        data[j] = getCellValueAsString(row.getCell(j));
                    }
                    rows.add(data);
                }
            } finally {
                // Closed before the enclosing stream, since the workbook was built from it.
                workbook.close();
            }
        }
        return rows;
    }

}
