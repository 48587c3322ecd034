create function %procedure_name%(os_pp_process_date varchar(8)) returns int
modifies sql data
begin
	declare os_pv_done int default 0;
	declare os_pv_error int default 0;
	declare os_pv_remove int default 0;
	declare os_pv_status int default 0;
	declare os_pv_errno int;
	declare os_pv_sqlstate varchar(5);
	declare os_pv_message text;
	declare os_pv_record text;
	declare os_pv_read_count int default 0;
	declare os_pv_insert_count int default 0;
	declare os_pv_update_count int default 0;
	declare os_pv_error_count int default 0;
	declare os_pv_load_update int default %load_update%;
	declare os_pv_max_error int default %max_error%;
	declare os_pv_stop_flg int default %stop_flg%;
	declare os_pv_dim_skey bigint;
%lookup_remove_totable_declares%%lookup_remove_tofile_declares%%lookup_noexist_declares%%lookup_result_declares%%lookup_fail_count_declares%%my_extract_declares%%my_dimension_declares%%tranform_fix_declare%%fact_declares%%lookup_cursor_declares%
	declare os_pc_extract cursor for %extract_select_statement%;
	declare continue handler for not found set os_pv_done = 1;

	if %load_truncate% = 1 then
%load_truncate_statements%
	end if;
	open os_pc_extract;
	os_l_main: loop
		set os_pv_done = 0;
		fetch os_pc_extract into %my_fetch_vars%;
		if os_pv_done = 1 then
			leave os_l_main;
		end if;
		set os_pv_read_count = os_pv_read_count + 1;
		begin
			-- a failing statement makes the record an error record
			declare continue handler for sqlexception
			begin
				get diagnostics condition 1 os_pv_sqlstate = returned_sqlstate, os_pv_errno = mysql_errno, os_pv_message = message_text;
				set os_pv_error = 1;
			end;
			set os_pv_error = 0;
			set os_pv_remove = 0;
%transform_db_statements%
%lookup_result_init_statements%
%lookup_statements%
%lookup_remove_statements%
			if os_pv_remove = 0 then
%load_statements%
			end if;
		end;
		if os_pv_max_error >= 0 and os_pv_error_count > os_pv_max_error then
			set os_pv_status = 1;
			if os_pv_stop_flg = 1 then
				leave os_l_main;
			end if;
		end if;
	end loop;
	close os_pc_extract;
	%load_difference_update_statement_2%
	-- the procedure log table by its fixed name, the default of ETL.ProcedureLogTableName (no setting reaches this template)
	insert into OS_T_PRCDR_LOG (job_id, procedure_name, process_date, start_time, end_time, status,
		read_count, insert_count, update_count, error_count, lookup_fail_count)
		values ('%JobId%', '%procedure_name%', os_pp_process_date, now(), sysdate(), os_pv_status,
		os_pv_read_count, os_pv_insert_count, os_pv_update_count, os_pv_error_count, os_pv_lookup_fail_count);
	return os_pv_status;
end
