package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.hibernate.annotations.GenericGenerator;

/**
 * A folder of the menu. ROOT is the top one: its modules list every module of the menu, and the top
 * level of the menu shows those of them that no other folder lists.
 */
@Entity
@Table(name="OXFOLDERS")
public class Folder {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String id;

	@Column(length=40)
	private String name, description, icon;

	@ManyToOne
	private Folder parent;

	private Integer orderInFolder; // Position among the subfolders of parent

	@OneToMany(mappedBy="parent", cascade=CascadeType.REMOVE) @OrderBy("orderInFolder")
	private List<Folder> subfolders = new ArrayList<>();

	@ManyToMany @OrderColumn(name="orderInFolder")
	@JoinTable(name="OXFOLDERS_OXMODULES", joinColumns=@JoinColumn(name="folders_id"), inverseJoinColumns=@JoinColumn(name="modules_name"))
	private List<Module> modules = new ArrayList<>();

	/** The first folder with that name; NoResultException when there is none. */
	public static Folder findByName(String name) {
		return XPersistence.getManager().createQuery("from Folder f where f.name = :name", Folder.class)
			.setParameter("name", name).setMaxResults(1).getSingleResult();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Folder getParent() {
		return parent;
	}

	public Integer getOrderInFolder() {
		return orderInFolder;
	}

	public void setOrderInFolder(Integer orderInFolder) {
		this.orderInFolder = orderInFolder;
	}

	public List<Folder> getSubfolders() {
		return subfolders;
	}

	public List<Module> getModules() {
		return modules;
	}

}
